/*
 * Lists games as download cards and holds back the continue button until the user opens one of
 * them, then reports through Callback.onDone. go(...) stores the games, the callback and whether
 * continuing is allowed at once, then shows the scene. onEnter rebuilds the list each time it
 * runs. Opening a game's store page, or the app catalogue in EarnTokens mode, reveals the done
 * button, and only the first such action does so.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCExperiments;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.views.QuizDownloadCard;
import dranozo.sdk.utilities.ObjectAnimatorSet;

import java.util.ArrayList;

public class DownloadController extends AbstractSceneController {
	public enum Usage {
		Recommendations,
		EarnTokens,
	}

	public interface Callback {
		void onDone();
	}

	private Callback callback;
	private ArrayList<QuizController.GameScore> games;
	private boolean allowContinueImmediately;
	private View doneButton;
	private final Usage usage;
	/**
	 * True once the continue button is shown or its fade-in is scheduled, so the fade-in runs at
	 * most once.
	 */
	private boolean done;

	public DownloadController(AbstractSceneActivity activity, ViewGroup holder, Usage usage) {
		super(activity, holder, R.layout.gc_onboarding_download, R.id.download_recommendations);

		this.usage = usage;
	}

	private void onDoneClicked(View view) {
		callback.onDone();
	}

	private void openCatalogue(View v) {
		DranoZo.events().track(
				"DranoZo Launched",
				"App ID", "dranozo.app",
				"App Bundle ID", "dranozo.app",
				"Origin", "EarnTokens Download",
				"App Name", "DranoZo App",
				"Game", "DranoZo App");

		Intent intent = new Intent(activity, AppActivity.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the catalogue activity off the back stack once the user
		// leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("StartTab", AppActivity.TAB_GAMES);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);

		DranoZo.uiDelta(+1);

		showDoneButton();
	}

	/**
	 * The button fades in after a 500 ms delay over 600 ms and is enabled only when the fade ends,
	 * so it cannot be tapped while still invisible.
	 */
	private void showDoneButton() {
		if (!done) {
			done = true;
			new ObjectAnimatorSet("DoneFadeIn",
					ObjectAnimator.ofFloat(doneButton, "alpha", 1))
					.setStartDelay(500)
					.setDuration(600)
					.startThen(this::enableDoneButton);
		}
	}

	public void go(ArrayList<QuizController.GameScore> games, boolean allowContinueImmediately, Callback callback) {
		this.games = games;
		this.callback = callback;
		this.allowContinueImmediately = allowContinueImmediately;
		go();
	}

	@Override
	protected void onEnter() {
		DranoZo.events().track("Download Games Viewed");

		// With no games there is nothing to list, so the scene finishes at once through the
		// callback.
		if (games == null || games.size() == 0) {
			callback.onDone();
			return;
		}

		{
			String labelText = usage == Usage.Recommendations ? "Download your recommendations" : "Play any of these games to earn tokens";
			((TextView)root.findViewById(R.id.titleLabel)).setText(labelText);
		}

		doneButton = root.findViewById(R.id.buttonContinue);
		doneButton.setOnClickListener(this::onDoneClicked);

		{
			// The button starts hidden and disabled unless the caller allows continuing or the
			// QuizContinueAlwaysAllowed experiment reads Enabled; the default value Disabled keeps
			// it gated.
			if (!allowContinueImmediately && !GCExperiments.get("QuizContinueAlwaysAllowed", "Disabled").equals("Enabled")) {
				doneButton.setAlpha(0);
				doneButton.setEnabled(false);
				done = false;
			} else {
				doneButton.setAlpha(1);
				doneButton.setEnabled(true);
				done = true;
			}
		}

		LinearLayout gamesList = root.findViewById(R.id.gamesList);
		// Old cards are removed first so that entering the scene again does not duplicate the
		// list.
		while (gamesList.getChildCount() > 0)
			gamesList.removeViewAt(0);

		for (int i = 0; i < games.size(); i++) {
			QuizController.GameScore gameScore = games.get(i);

			gamesList.addView(new QuizDownloadCard(activity, gameScore, i, v -> openGamePage(gameScore, v)), i);
		}

		if (usage == Usage.EarnTokens) {
			// Add one last button that takes users to DranoZo
			gamesList.addView(new QuizDownloadCard(activity, "...or select from our entire catalogue of awesome games", "DranoZo", games.size() + 1, v -> openCatalogue(v)));
		}
	}

	private void openGamePage(QuizController.GameScore gameScore, View v) {
		DranoZo.events().track(
				"App Store Launched",
				"App ID", gameScore.cfg.androidPackageName,
				"App Bundle ID", gameScore.cfg.androidPackageName,
				"Origin", usage == Usage.Recommendations ? "Onboarding Download" : "EarnTokens Download",
				"App Name", gameScore.cfg.name,
				"Game", gameScore.cfg.name
		);

		DranoZo.openGooglePlayPage(root.getContext(), gameScore.cfg.androidPackageName);

		showDoneButton();
	}

	private void enableDoneButton() {
		doneButton.setEnabled(true); // Yay! make that done button usable.
	}

	@Override
	protected void onExit() {

	}
}
