/*
 * Runs the onboarding intro scene. go stores the button text, the legacy-upgrade flag and the
 * callback, and super.go leads to onEnter. onEnter loads sentences, emoji bitmaps and per-sentence
 * scales from resources, wires the buttons and the upgrade link, and starts two animations. The
 * button container slides up from below the screen after a delay, while a repeating animator swaps
 * the attract sentence every two seconds. Button and link presses go to the Callback, which picks
 * either a plain start or a legacy-upgrade start. onExit stops the sentence timer and drops the
 * bitmaps and the text view.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GatePlayPage;
import dranozo.sdk.ui.htextview.EvaporateTextView;
import dranozo.sdk.utilities.Log;

public class IntroController extends AbstractSceneController {

    private final static Log log = new Log("IntroController", false, true, true);

    /**
     * Set by go before super.go so onEnter can label the start button; onEnter overrides it when a
     * legacy upgrade is active.
     */
    private String buttonText = "";
    /**
     * Milliseconds added to a fixed 500 ms before the buttons slide in; animateButtonsIn resets it
     * to 0, so later calls wait only 500 ms.
     */
    private int animateButtonsDelay = 3000;

    private GCButton getStartedButton;
    private GCButton alreadyAMemberButton;

    private EvaporateTextView attractCopy;
    private Bitmap[] emojiBitmaps;
    private String[] sentences;
    private float[] sentencesScale;
    private ObjectAnimator attractAnimator;
    /**
     * Index of the next sentence to show, wrapping modulo sentences.length. The same index reads
     * sentencesScale, so that array must be at least as long as sentences. The bitmap is picked
     * modulo its own array length, so bitmaps and sentences need not match in count.
     */
    private int sentenceIndex;

    private Callback callback;
    private TextView alreadyBoughtLink;
    /**
     * When false, or when a legacy upgrade is already active, the upgrade link is hidden.
     */
    private boolean showLegacyUpgradeOption;

    public  IntroController(AbstractSceneActivity parentActivity, ViewGroup container) {
        super(parentActivity, container, R.layout.gc_onboarding_intro, R.id.intro_scene);
    }

    /**
     * The fields must be set before super.go, because onEnter reads them.
     */
    public void go(String buttonText, boolean legacyUpgradeOption, Callback callback) {
        this.buttonText = buttonText;
        this.callback = callback;
        this.showLegacyUpgradeOption = legacyUpgradeOption;
        super.go();
    }

    @Override
    protected void onEnter() {
        Resources resources = root.getContext().getResources();

        sentences = resources.getStringArray(R.array.onboarding_sentences);
        emojiBitmaps = new Bitmap[]{
                BitmapFactory.decodeResource(resources, R.drawable.sunglass),
                BitmapFactory.decodeResource(resources, R.drawable.heartface),
                BitmapFactory.decodeResource(resources, R.drawable.checkmarker),
                BitmapFactory.decodeResource(resources, R.drawable.tongue),
                BitmapFactory.decodeResource(resources, R.drawable.bestfinger),
                BitmapFactory.decodeResource(resources, R.drawable.sunglass),
        };
        // Scales are stored as strings in an array resource; a malformed entry makes
        // Float.parseFloat throw NumberFormatException.
        String[] scales = resources.getStringArray(R.array.onboarding_sentences_scale);
        sentencesScale = new float[scales.length];
        for (int i=0; i<sentencesScale.length; i++) {
            sentencesScale[i] = Float.parseFloat(scales[i]);
        }

        alreadyAMemberButton = root.findViewById(R.id.already_a_member_button);
        getStartedButton = root.findViewById(R.id.get_started_button);
        alreadyBoughtLink = root.findViewById(R.id.alreadyBoughtlink);

        attractCopy = root.findViewById(R.id.attractCopy);

        getStartedButton.setButtonText(buttonText, "", false);
        getStartedButton.setOnClickListener(this::onGetStartedClicked);
        alreadyAMemberButton.setOnClickListener(this::onAlreadyMemberClicked);

        // move the get started buttons out of the screen
        ViewGroup buttonContainer = (ViewGroup) getStartedButton.getParent();
        // Pushes the container down by four steps of button height plus margin, for example (60 +
        // 20) * 4 = 320 px, so that animateButtonsIn can slide it back to 0.
        buttonContainer.setTranslationY((getButtonHeight() + getButtonMargin()) * 4);

        // Replaces the label set just above with the upgrade wording.
        if (GCState.isLegacyUpgrade()) {
            getStartedButton.setButtonText("Unlock free upgrade", "(since you've already bought this game)", false);
        }

        // Fits each emoji to the attract text size; a drawable that failed to decode stays null
        // and is skipped.
        for (int i=0; i<emojiBitmaps.length;i++) {
            if (emojiBitmaps[i] != null)
                emojiBitmaps[i] = GatePlayPage.scaleDown(emojiBitmaps[i], attractCopy.getTextSize(), true);
        }

        if (!showLegacyUpgradeOption || GCState.isLegacyUpgrade()) {
            alreadyBoughtLink.setVisibility(View.GONE);
        }

        // Wraps the whole link text in one clickable span. LinkMovementMethod is what lets the
        // TextView pass taps to the span. The span is attached even when the link is hidden.
        Spannable spannableString = new SpannableString(alreadyBoughtLink.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                IntroController.this.callback.requestLegacyUpgrade();
            }
        };
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        alreadyBoughtLink.setText(spannableString);
        alreadyBoughtLink.setMovementMethod(LinkMovementMethod.getInstance());

        animateButtonsIn();
        animateAttractCopy();

        DranoZo.events().track("Onboarding Intro Started");
    }

    /**
     * Checks the legacy-upgrade state at click time, not the state onEnter saw.
     */
    private void onGetStartedClicked(View view) {
        if (GCState.isLegacyUpgrade()) {
            this.callback.getStartedWithLegacyUpgrade();
        } else {
            this.callback.getStarted();
        }

    }

    private void onAlreadyMemberClicked(View view) {
        callback.alreadyAMember();
    }

    /**
     * getDimension returns pixels for the current display, as a float.
     */
    private float getButtonHeight() {
        return root.getResources().getDimension(R.dimen.onboarding_button_height);
    }

    private float getButtonMargin(){
        return root.getResources().getDimension(R.dimen.onboarding_button_bottom_margin);

    }

    public interface Callback {
        void requestLegacyUpgrade();
        void getStarted();
        void getStartedWithLegacyUpgrade();
        void alreadyAMember();
    }

    /**
     * Moves the container back to translation 0 and lifts the attract copy by one button height
     * plus margin. Both take 300 ms and start after animateButtonsDelay + 500 ms, which is 3.5 s
     * on the first call.
     */
    public void animateButtonsIn() {
        ViewGroup buttonContainer = (ViewGroup) getStartedButton.getParent();

        buttonContainer.animate()
                .translationY(0)
                .setDuration(300)
                .setStartDelay(animateButtonsDelay + 500)
                .start();

        attractCopy.animate()
                .translationY(-(getButtonHeight() + getButtonMargin()))
                .setDuration(300)
                .setStartDelay(animateButtonsDelay + 500)
                .start();

        animateButtonsDelay = 0;
    }

    /**
     * The rotation runs from 0 to 0, so nothing visibly turns; each 2000 ms repeat only fires
     * onAnimationRepeat to show the next sentence. The direct call after start shows the first
     * sentence at once.
     */
    private void animateAttractCopy() {
        sentenceIndex = 0;
        // Cancels any earlier timer so that re-entering the scene never leaves two timers
        // advancing the same index.
        stopAttractAnimator();
        // no-op rotation used as a repeating timer to cycle the sentences
        attractAnimator = ObjectAnimator.ofFloat(attractCopy, View.ROTATION, 0, 0);
        attractAnimator.setDuration(2000);
        attractAnimator.setStartDelay(0);
        attractAnimator.setRepeatMode(ObjectAnimator.RESTART);
        attractAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        attractAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                updateAttractCopySentence();
            }
        });
        attractAnimator.start();
        updateAttractCopySentence();
    }

    /**
     * Listeners are removed before cancel so that no further callbacks reach this controller.
     */
    private void stopAttractAnimator() {
        if (attractAnimator == null)
            return;
        attractAnimator.removeAllListeners();
        attractAnimator.cancel();
        attractAnimator = null;
    }

    /**
     * Each call shows the sentence at sentenceIndex with its bitmap and scale, then advances the
     * index. With 3 sentences, successive calls use indices 0, 1, 2, 0.
     */
    private void updateAttractCopySentence() {
        if (attractCopy == null)
            return;//might have been null'ed after destroy
        attractCopy.setBitmap(emojiBitmaps[sentenceIndex%emojiBitmaps.length]);
        attractCopy.animateText(sentences[sentenceIndex].replace("#", "\uD83D"));
        attractCopy.setScaleX(sentencesScale[sentenceIndex]);
        attractCopy.setScaleY(sentencesScale[sentenceIndex]);
        sentenceIndex = (sentenceIndex+1)%sentences.length;
    }


    /**
     * Stops the timer and drops the references; updateAttractCopySentence returns early once
     * attractCopy is null.
     */
    @Override
    protected void onExit() {
        emojiBitmaps = null;
        stopAttractAnimator();
        attractCopy = null;
    }

}
