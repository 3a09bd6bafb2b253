/*
 * Handles entry of a four-box login code. go stores the email, the cancel flag and the callback.
 * onEnter wires the boxes so that each typed character moves focus forward, delete moves back, and
 * filling the last box submits. The code and email go to GCApi.emailLoginPincode. On success a
 * thumbs-up fades in, and after 1.3 s the tokens are saved and validCodeEntered is called. On
 * rejection the boxes shake in red, clear, and refocus the first box. The scene's container is
 * registered with the shared SoftInputLayoutAdjuster under VIEW_KEY and removed in onExit. Back
 * and the cancel button both end in cancelClicked.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCApi;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.onboarding.views.CodeBoxEditText;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public class LoginCodeController extends AbstractSceneController {

    /**
     * Key for this scene's container in the adjuster's map; onEnter and onExit must use the same
     * key.
     */
    private static final String VIEW_KEY = "LoginCodeScene";
    private String email;
    private boolean canCancel;
    private Callback callback;
    /**
     * Obtained in onEnter and used by every helper below, so those helpers rely on onEnter having
     * run.
     */
    private InputMethodManager mInputMethodManager;

    public LoginCodeController(AbstractSceneActivity parentActivity, ViewGroup container, SoftInputLayoutAdjuster softInputLayoutAdjuster) {
        super(parentActivity, container, R.layout.gc_onboarding_login_code_form, R.id.login_code_form);
        // Stores the adjuster in the inherited field that onEnter and onExit use.
        this.softInputLayoutAdjuster = softInputLayoutAdjuster;
    }

    public interface Callback {
        void validCodeEntered();

        void cancelClicked();
    }

    /**
     * The fields must be set before super.go, because onEnter reads them.
     */
    public void go(String email, boolean canCancel, Callback callback) {

        this.email = email;
        this.canCancel = canCancel;
        this.callback = callback;

        super.go();
    }

    /**
     * Back goes straight to the callback.
     */
    @Override
    protected void onBackPressed() {
        this.callback.cancelClicked();
    }

    @Override
    protected void onEnter() {
        ConstraintLayout l = root.findViewById(R.id.login_code_container);
        LinearLayout codeInputFields = root.findViewById(R.id.codeInputFields);
        ProgressBar progress = root.findViewById(R.id.loadingSpinner);
        ImageView thumbsUp = root.findViewById(R.id.thumbs_up);
        TextView loginCodeInfo = root.findViewById(R.id.loginCodeInfo);
        mInputMethodManager = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        CodeBoxEditText v1 = root.findViewById(R.id.codeVal1);
        CodeBoxEditText v2 = root.findViewById(R.id.codeVal2);
        CodeBoxEditText v3 = root.findViewById(R.id.codeVal3);
        CodeBoxEditText v4 = root.findViewById(R.id.codeVal4);
        Button cancel = root.findViewById(R.id.cancel);
        // Cancel stays hidden unless canCancel; when shown it fades in over 800 ms.
        cancel.setVisibility(View.GONE);
        if (canCancel) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setAlpha(0);
            cancel.animate().alpha(1).setDuration(800).start();
        }
        cancel.setOnClickListener(view -> {
            onCancelClicked(v1, view);
        });

        // The info text from the layout acts as a format string, and the email is substituted into
        // it.
        loginCodeInfo.setText(String.format(loginCodeInfo.getText().toString(), email));
        softInputLayoutAdjuster.adjustVGForSoftInput.put(VIEW_KEY, l);

        // Builds the pincode by joining the boxes in order and stops at the first box that doesn't
        // hold exactly one character. Only when all four are filled does it hide the fields, show
        // the spinner, close the keyboard and send. For example, boxes "1", "2", "3", "" send
        // nothing.
        Runnable submitCode = new Runnable() {
            @Override
            public void run() {
                boolean allFilled = true;
                EditText[] codeInputs = new EditText[]{v1, v2, v3, v4};
                String pincode = "";
                for (EditText input : codeInputs) {
                    if (input.getText().toString().length() != 1) {
                        allFilled = false;
                        break;
                    } else {
                        pincode += input.getText().toString();
                    }
                }
                if (allFilled) {
                    codeInputFields.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    // Close the input keyboard
                    for (EditText input : codeInputs)
                        mInputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    GCApi.emailLoginPincode(email, pincode, (response) -> onCodeAccepted(progress, thumbsUp, response), (error) -> onCodeRejected(codeInputFields, progress, codeInputs, v1, error));
                }
            }

            // The error itself is ignored; any rejection restores the fields, hides the spinner,
            // plays the shake, and then refocuses the first box with the keyboard.
            private void onCodeRejected(LinearLayout codeInputFields, ProgressBar progress, EditText[] codeInputs, CodeBoxEditText v1, GCApi.Error error) {
                codeInputFields.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                animateInvalidCode(codeInputFields, codeInputs, new Runnable() {
                    @Override
                    public void run() {
                        v1.requestFocus();
                        mInputMethodManager.showSoftInput(v1, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        };

        View.OnFocusChangeListener onFocusChangeListener = (View v, boolean hasFocus) -> {
            applyFocusState(v, hasFocus);
        };
        // Each watcher moves focus to the next box. v4 is paired with itself, so filling it runs
        // submitCode instead. v1 gets no delete handler because it has no earlier box.
        v1.addTextChangedListener(getNextTextWatcher(v1, v2, submitCode));
        v1.setOnFocusChangeListener(onFocusChangeListener);
        v2.addTextChangedListener(getNextTextWatcher(v2, v3, submitCode));
        v2.setOnFocusChangeListener(onFocusChangeListener);
        v2.callback = getDeleteButtonHandlerCallback(v1);
        v3.addTextChangedListener(getNextTextWatcher(v3, v4, submitCode));
        v3.setOnFocusChangeListener(onFocusChangeListener);
        v3.callback = getDeleteButtonHandlerCallback(v2);
        v4.addTextChangedListener(getNextTextWatcher(v4, v4, submitCode));
        v4.setOnFocusChangeListener(onFocusChangeListener);
        v4.callback = getDeleteButtonHandlerCallback(v3);

        // SHOW_FORCED is added here so the keyboard opens on entry; later moves use SHOW_IMPLICIT
        // only.
        v1.requestFocus();
        mInputMethodManager.showSoftInput(v1, InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED);

        DranoZo.events().track("Onboarding Code Viewed");
    }

    private void onCancelClicked(CodeBoxEditText v1, View view) {
        mInputMethodManager.hideSoftInputFromWindow(v1.getWindowToken(), 0);
        callback.cancelClicked();
    }

    /**
     * Marks every box red, then shakes the container sideways through shrinking offsets over 1 s.
     * At the end it restores the normal style, clears the text and runs postOp. Clearing leaves
     * each box at length 0, so the watchers neither move focus nor submit.
     */
    private void animateInvalidCode(LinearLayout fields, EditText[] codeInputs, Runnable postOp) {
        // Scan Through each field and make the field to invalid state
        for (EditText input : codeInputs) {
            input.setBackground(input.getContext().getResources().getDrawable(R.drawable.rounded_input_code_field_invalid));
            input.setTextColor(Color.RED);
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(fields, "translationX", 0,
                +25, -25, +25, -25,
                +15, -15, +6, -6, 0);
        animation.setDuration(1000);
        animation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                for (EditText input : codeInputs) {
                    // Reset field state
                    input.setBackground(input.getContext().getResources().getDrawable(R.drawable.rounded_input_code_field));
                    input.setTextColor(Color.BLACK);
                    input.setText("");
                }
                postOp.run();
            }
        });
        animation.start();


    }

    /**
     * The tokens are saved and the event tracked only after the success animation's delay, just
     * before the callback.
     */
    private void onCodeAccepted(ProgressBar progress, ImageView thumbsUp, GCApi.emailLoginPincodeResponse response) {
        animateValidCode(progress, thumbsUp, new Runnable() {
            @Override
            public void run() {
                DranoZo.saveTokens(response.tokens, true);
                DranoZo.events().track("Onboarding Code Success");
                callback.validCodeEntered();
            }
        });

    }

    /**
     * Fades the spinner out and the thumbs-up in over 300 ms, then runs post 1300 ms later. new
     * Handler() posts to the Looper of the calling thread.
     */
    private void animateValidCode(ProgressBar progress, ImageView thumbsUp, Runnable post) {
        thumbsUp.setAlpha(0);
        thumbsUp.setVisibility(View.VISIBLE);

        progress.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(View.GONE);
            }
        });
        thumbsUp.animate().alpha(1).setDuration(300);
        new Handler().postDelayed(() -> {
            runNow(post);
        }, 1000 + 300);
    }

    /**
     * Gaining focus clears the box and its hint, so going back to a box replaces its character;
     * losing focus puts the placeholder hint back.
     */
    private static void applyFocusState(View v, boolean hasFocus) {
        EditText input = (EditText) v;
        if (hasFocus) {
            input.setText("");
            input.setHint("");

        } else {
            input.setHint("\u2b24");
        }
    }

    private static void runNow(Runnable post) {
        post.run();
    }

    /**
     * Acts only when the box holds exactly one character after a change; deletions and clears are
     * ignored.
     */
    private TextWatcher getNextTextWatcher(EditText current, EditText next, Runnable onAllFilled) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 1) {
                    moveFocus();
                }
            }

            // In the last box (current == next), it moves the caret to the end and submits.
            // Otherwise it clears the next box, puts the caret at its start and shows the keyboard
            // for it.
            private void moveFocus() {
                next.requestFocus();
                if (current == next) {
                    // caret to the end
                    current.setSelection(current.length());
                    // last field filled: submit the code
                    onAllFilled.run();
                } else {
                    next.setText("");
                    next.setSelection(0);
                    mInputMethodManager.showSoftInput(next, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    /**
     * Returns a handler that moves focus to the previous box, clears it if it has text, puts the
     * caret at its start and shows the keyboard.
     */
    private CodeBoxEditText.Callback getDeleteButtonHandlerCallback(EditText previousEditText) {
        return new CodeBoxEditText.Callback() {
            @Override
            public void deleteKeyPressed() {
                previousEditText.requestFocus();
                if (previousEditText.getText().length() != 0) {
                    previousEditText.setText("");
                }
                previousEditText.setSelection(0);
                mInputMethodManager.showSoftInput(previousEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        };
    }

    /**
     * Unregisters the container so the adjuster stops moving this scene's layout.
     */
    @Override
    protected void onExit() {
        softInputLayoutAdjuster.adjustVGForSoftInput.remove(VIEW_KEY);
    }
}
