/*
 * Shows a confirmation screen that offers an unlimited subscription or a limited path, and reports
 * the choice through Callback.onUnlimited. go(...) stores the texts, bullets and callback and
 * picks the limited button's label, then shows the scene. onEnter lays out the buttons and starts
 * a staggered entrance animation. OnLayoutChanged runs again on every layout change while the
 * scene is shown and reassigns the two button fields by child position and orientation, so a field
 * can name a different child view in portrait than in landscape.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;

public class AreYouSureController extends AbstractSceneController implements View.OnLayoutChangeListener {
	private String title;
	private String subtitle;
	private String unlimitedTextlabel;
	private String limitedTextlabel;
	/**
	 * Root height seen at the last setup pass; OnLayoutChanged skips its work while the height
	 * stays the same.
	 */
	private int layoutHeight;
	private String[] bullets;
	private GCButton selectUnlimited;
	private GCButton selectLimited;
	/**
	 * Second line of text on the limited button; go overwrites it in every branch, with empty text
	 * for hard gates and for token play.
	 */
	private String limitedTextContent = "Includes ads and locked content";
	private boolean hardGate = false;

	public interface Callback {
		void onUnlimited(final boolean isUnlimited);
	}

	private Callback callback;

	public AreYouSureController(AbstractSceneActivity activity, ViewGroup holder) {
		super(activity, holder, R.layout.gc_onboarding_are_you_sure, R.id.are_you_sure);
	}

	/**
	 * When the root is wider than tall, the buttons sit side by side with the limited one first,
	 * and both get the standard button height. Otherwise they stack with the unlimited one on top,
	 * and the limited one is sized by onboarding_button_no_height. For example, a 1920x1080 root
	 * gives an aspect of about 1.78 and takes the horizontal branch.
	 */
	private void OnLayoutChanged() {
		LinearLayout buttonsContainer = root.findViewById(R.id.buttonsContainer);

		int height = root.getHeight();
		// Only a height change reruns the setup, so a change in width alone is ignored.
		if (height == layoutHeight)
			return;

		layoutHeight = height;

		float aspect = ((float) root.getWidth()) / ((float) root.getHeight());

		if (aspect > 1) {
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
			selectLimited = (GCButton) buttonsContainer.getChildAt(0);
			selectUnlimited = (GCButton) buttonsContainer.getChildAt(1);

			selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
			selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
		} else {
			buttonsContainer.setOrientation(LinearLayout.VERTICAL);
			selectUnlimited = (GCButton) buttonsContainer.getChildAt(0);
			selectLimited = (GCButton) buttonsContainer.getChildAt(1);

			selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_no_height);
			selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
		}

		((TextView) root.findViewById(R.id.titleLabel)).setText(title);
		((TextView) root.findViewById(R.id.subtitleLabel)).setText(subtitle);

		TextView legal = root.findViewById(R.id.tinylegal);
		GateSliderActivity.setLegalText(legal, activity, Color.GRAY);

		selectLimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_grey));
		selectUnlimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_animated_purpletoblue));

		selectLimited.setButtonText(limitedTextlabel, limitedTextContent, false);
		selectLimited.setOnClickListener(this::onLimitedClicked);
		selectLimited.stopReflections();
		selectLimited.setMinimalText(true);

		selectUnlimited.startReflections(1000);
		selectUnlimited.setMinimalText(false);

		// A successful purchase reports an unlimited choice through the callback.
		selectUnlimited.makeSubscriptionButton("Unlimited", unlimitedTextlabel, activity, DranoZo.getSubscriptions(), false, new GCSubscriptions.PurchaseCallback() {
			@Override
			public void onSuccess() {
				callback.onUnlimited(true);
			}

			@Override
			public void onFailure(String code, String message, String details) {

			}

			@Override
			public void onStart() {

			}
		});
	}

	private void onLimitedClicked(View v) {
		callback.onUnlimited(false);
	}

	/**
	 * Wipes in the bullets one by one and pops in the buttons after. A long sequence of animations with lots of delays...
	 */
	private void animateButtonsIn() {
		int durationMs = 500;
		int delayMs = 0;

		{
			View bulletContainer = root.findViewById(R.id.bullet_container);
			bulletContainer.setClipBounds(root.getClipBounds());
			bulletContainer.setClipToOutline(false);
		}

		// Each shown bullet starts one root width to the left and slides to x 0 over 500 ms. The
		// gap between starts shrinks by 100 ms per bullet, giving start delays of 0, 500, 900 and
		// 1200 ms, and delayMs ends at 1400. A hidden bullet still advances the delay.
		for (int i = 0, bullet_count = 4; i < bullet_count; ++i) {
			int[] bullet_ids = new int[]{
					R.id.bullet1_line, R.id.bullet2_line, R.id.bullet3_line, R.id.bullet4_line,
			};

			int[] label_ids = new int[]{
					R.id.bullet1_label, R.id.bullet2_label, R.id.bullet3_label, R.id.bullet4_label,
			};

			View bullet = root.findViewById(bullet_ids[i]);
			// Bullet rows beyond the supplied array are hidden, and all four are hidden when
			// bullets is null. An array longer than four shows only its first four entries.
			if (bullets == null || i >= bullets.length) {
				bullet.setVisibility(View.GONE);
			} else {
				TextView label = root.findViewById(label_ids[i]);
				label.setText(bullets[i]);
				bullet.setClipBounds(root.getClipBounds());
				bullet.setClipToOutline(false);
				bullet.setTranslationX(-root.getWidth());
				ObjectAnimator tx = ObjectAnimator.ofFloat(bullet, "translationX", 0.0f);

				tx.setDuration(durationMs);
				tx.setStartDelay(delayMs);
				tx.start();

				bullet.setVisibility(View.VISIBLE);
			}

			delayMs += durationMs - i * 100;
		}

		// With the full loop, the unlimited button fades in from 2200 ms and the limited one 800
		// ms later, at 3000 ms, each over 800 ms.
		int unlimitedDelay = delayMs + 800;
		{
			ObjectAnimator a1 = ObjectAnimator.ofFloat(selectUnlimited, "alpha", 1.0f);
			selectUnlimited.setAlpha(0);
			selectUnlimited.setVisibility(View.VISIBLE);
			a1.setDuration(800);
			a1.setStartDelay(unlimitedDelay);
			a1.start();
		}

		{
			ObjectAnimator a1 = ObjectAnimator.ofFloat(selectLimited, "alpha", 1.0f);
			selectLimited.setAlpha(0);
			selectLimited.setVisibility(View.VISIBLE);
			a1.setDuration(800);
			a1.setStartDelay(unlimitedDelay + 800);
			a1.start();
		}
	}

	/**
	 * Chooses the limited button's label. A hard gate shows Back; enabled tokens offer free play
	 * with tokens; otherwise it shows a no-thanks label with a locked-content note. hardGate takes
	 * precedence over tokens. Call this rather than the bare go() so the callback is set before
	 * onEnter and the buttons use it.
	 */
	public void go(String title, String subtitle, String unlimitedTextlabel, boolean hardGate, String[] bullets, Callback callback) {
		this.title = title;
		this.subtitle = subtitle;
		this.unlimitedTextlabel = unlimitedTextlabel;
		this.hardGate = hardGate;
		this.bullets = bullets;
		this.callback = callback;

		if (hardGate) {
			limitedTextlabel = getResources().getString(R.string.back);
			limitedTextContent = "";
		} else if (DranoZo.tokens.enabled) {
			limitedTextlabel = getResources().getString(R.string.play_for_free_with_tokens);
			limitedTextContent = "";
		} else {
			limitedTextlabel = getResources().getString(R.string.no_thanks);
			limitedTextContent = getResources().getString(R.string.locked_content_and_ads);
		}

		go();
	}

	@Override
	protected void onBackPressed() {
		// Back counts as choosing the limited option only on a hard gate; otherwise this override
		// does nothing with the press.
		if (hardGate)
			callback.onUnlimited(false);
	}

	@Override
	protected void onEnter() {
		DranoZo.events().track("Limited Confirmation Viewed");

		layoutHeight = 0; // do a forceful layout call.

		// The listener is added before the first direct call, so later layout passes, such as
		// after a rotation, rerun the setup; onExit removes it.
		root.addOnLayoutChangeListener(this);
		OnLayoutChanged();
		// Runs after OnLayoutChanged because the animation uses the button fields that call
		// assigns.
		animateButtonsIn();
	}

	@Override
	protected void onExit() {
		root.removeOnLayoutChangeListener(this);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		OnLayoutChanged();
	}
}
