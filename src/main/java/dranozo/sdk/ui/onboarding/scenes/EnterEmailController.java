/*
 * Shows an e-mail entry form and reports the outcome through Callback.onResult: Validate carries
 * the typed text, while Cancelled and Skipped carry null. go(...) sets the header, which optional
 * buttons appear and the callback, then shows the scene. About 600 ms after entering, the form's
 * container is registered with the shared SoftInputLayoutAdjuster under VIEW_KEY and the keyboard
 * is requested. onExit cancels that pending step if it has not run, hides the keyboard and
 * unregisters the container.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public class EnterEmailController extends AbstractSceneController {
	private static final String VIEW_KEY = "EnterEmailScene";

	public enum Result {
		Ok, // user entered valid email
		Validate, // user submitted an e-mail to be validated
		Cancelled, // user cancelled for go back...
		Skipped, // user doesn't want to enter an email right now...
	}

	public interface Callback {
		void onResult(Result result, String email);
	}

	private Callback callback;
	private boolean canCancel, canSkipEmail;
	private EditText emailEntryField;
	private InputMethodManager inputMethodManager;
	private ConstraintLayout inputContainer;
	/**
	 * Kept as one Runnable instance so onExit can pass the same object to removeCallbacks and
	 * cancel it if the scene is left within 600 ms.
	 */
	private final Runnable registerKeyboardAdjust = this::registerKeyboardAdjust;

	public boolean getCanCancel() {
		return canCancel;
	}

	private String headerText = "Enter your e-mail:";

	public EnterEmailController(AbstractSceneActivity activity, ViewGroup holder, SoftInputLayoutAdjuster softInputLayoutAdjuster) {
		super(activity, holder, R.layout.gc_onboarding_enter_email_form, R.id.email_input_form);
		this.softInputLayoutAdjuster = softInputLayoutAdjuster;

		inputMethodManager = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void onCancelClicked(View v) {
		callback.onResult(Result.Cancelled, null);
	}

	private void onValidateClicked(View v) {
		callback.onResult(Result.Validate, emailEntryField.getText().toString());
	}

	private void onSkipClicked(View v) {
		callback.onResult(Result.Skipped, null);
	}

	/**
	 * Show the keyboard
	 */
	private void showKeyboard() {
		// Posting to the field defers the focus and keyboard request until work already queued on
		// the field's thread has run.
		emailEntryField.post(this::focusAndShowKeyboard);
	}

	public void go(String headerText, boolean canSkipEmail, boolean canCancel, Callback callback) {
		this.canSkipEmail = canSkipEmail;
		this.canCancel = canCancel;
		this.headerText = headerText;
		this.callback = callback;

		go();
	}

	@Override
	protected void onBackPressed() {
		// Back maps to Cancelled only when cancelling is allowed; otherwise the press is ignored
		// here.
		if (canCancel)
			callback.onResult(Result.Cancelled, null);
	}

	@Override
	protected void onEnter() {
		Button sendButton = root.findViewById(R.id.emailEntered);
		Button skipButton = root.findViewById(R.id.skip);

		inputContainer = root.findViewById(R.id.container);
		emailEntryField = root.findViewById(R.id.emailField);
		root.findViewById(R.id.skip).setVisibility(canSkipEmail ? View.VISIBLE : View.GONE);
		((TextView)root.findViewById(R.id.enterEmailLabel)).setText(headerText);

		Button cancel = root.findViewById(R.id.cancel);

		// Cancel is hidden first and appears with an 800 ms fade only when cancelling is allowed.
		cancel.setVisibility(View.GONE);
		if (canCancel) {
			cancel.setVisibility(View.VISIBLE);
			cancel.setAlpha(0);
			cancel.animate().alpha(1.0f).setDuration(800).start();
		}

		cancel.setOnClickListener(this::onCancelClicked);
		sendButton.setOnClickListener(this::onValidateClicked);
		skipButton.setOnClickListener(this::onSkipClicked);

		root.postDelayed(registerKeyboardAdjust, 600);
	}

	@Override
	protected void onExit() {
		root.removeCallbacks(registerKeyboardAdjust);
		// Hides the keyboard through the field's window token whether or not it was shown.
		inputMethodManager.hideSoftInputFromWindow(emailEntryField.getWindowToken(), 0);
		softInputLayoutAdjuster.adjustVGForSoftInput.remove(VIEW_KEY);
	}

	private void registerKeyboardAdjust() {
		softInputLayoutAdjuster.adjustVGForSoftInput.put(VIEW_KEY, inputContainer);
		showKeyboard();
	}

	private void focusAndShowKeyboard() {
		emailEntryField.requestFocus();
		inputMethodManager.showSoftInput(emailEntryField, InputMethodManager.SHOW_IMPLICIT);
	}
}
