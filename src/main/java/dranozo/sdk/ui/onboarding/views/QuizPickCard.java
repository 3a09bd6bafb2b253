/*
 * A swipeable card in the quiz deck. While the card is active, dragging moves, rotates and tints
 * it toward the left or right choice colour. On release, enough horizontal momentum dismisses it
 * through action(); otherwise it springs back. A dismissed card flies off screen, removes itself
 * from its parent, and reports the chosen side to its QuizStackView owner. Animations are named
 * "CardAnimate" + this, so stopAnimatingCard can end whichever one is running before a new pose is
 * applied.
 */
package dranozo.sdk.ui.onboarding.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.ObjectAnimatorSet;

public class QuizPickCard extends FrameLayout {

    private ImageView background;
    private View tintLayer;
    private ImageView tintLabel;
    private TextureVideoView videoView;
    QuizController.Card card = null;
    /**
     * Copied from the card in setCard, but the tint drawing reads the card's colours directly.
     */
    int tintColorLeft = 0xffff0000;
    int tintColorRight = 0xff00ff00;
    /**
     * Gates both touch handling and action(); the stack sets it for the top card, and the demo
     * swing clears it until it finishes.
     */
    boolean active = false;
    float tintMaxAlpha = 0.4f;
    float tintMaxLabelAlpha = 0.8f;
    private float touchX;
    private float lastX;
    private boolean dragging;
    /**
     * easeIn holds a DecelerateInterpolator and easeOut an AccelerateInterpolator; see setupView.
     */
    Interpolator easeOut;
    Interpolator easeIn;
    QuizStackView owner;
    /**
     * Horizontal velocity estimate in card widths per second. It is built up by moves and decays
     * between events.
     */
    private float momentumX;
    private long lastTime;
    /**
     * Set once a dismissal starts and never cleared, so the card then ignores touches, further
     * actions and stack repositioning.
     */
    private boolean actionTaken;
    private void removeFromParent() {
        ((ViewGroup)getParent()).removeView(this);
    }
    private void activate() {
        active = true;
    }
    /**
     * Last step of the demo swing: the card returns to centre and only then accepts touches again.
     */
    private void returnFromSwingRight() {
        createAnimation(0, 0).setInterpolator(easeOut).startThen(this::activate);
    }
    /**
     * Alpha is the magnitude of the amount, capped at 1.
     */
    private float calcAlpha(float f) {
        return Math.min(Math.abs(f), 1);
    }
    /**
     * Maps a pixel offset to a signed amount where a quarter of the screen width equals 1. On a
     * 1080 px wide screen, x = 270 gives 1.0 and x = -540 gives -2.0.
     */
    private float calcAmount(float x) {
        float range = 4;
        return (x * range) / getResources().getDisplayMetrics().widthPixels;
    }
    /**
     * Builds a 400 ms animation toward the given offset, deriving rotation, tint opacity and label
     * pose from the same amount. For example, amount 1 gives alpha 1, label scale 1.0 and 15
     * degrees. The label image is only swapped when the amount is nonzero, so a return to centre
     * fades the last label instead of switching it. card must be set before this runs.
     */
    private ObjectAnimatorSet createAnimation(float xOffs, float yOffs) {
        float amount = calcAmount(xOffs);
        float alpha = calcAlpha(amount);
        float scale = calcScale(alpha);
        float angle = calcAngle(amount);

        if (amount != 0)
            tintLabel.setImageResource(amount < 0 ? R.drawable.quiz_no : R.drawable.quiz_yes);
        tintLayer.setBackgroundColor((amount < 0 ? card.left_color : card.right_color) | 0xff000000);

        return new ObjectAnimatorSet("CardAnimate" + this,
                ObjectAnimator.ofFloat(this, "translationX", xOffs),
                ObjectAnimator.ofFloat(this, "translationY", yOffs),
                ObjectAnimator.ofFloat(this, "rotation", angle),
                ObjectAnimator.ofFloat(tintLabel, "alpha", tintMaxLabelAlpha * alpha),
                ObjectAnimator.ofFloat(tintLabel, "translationY", -10 * alpha),
                ObjectAnimator.ofFloat(tintLabel, "scaleX", scale),
                ObjectAnimator.ofFloat(tintLabel, "scaleY", scale),
                ObjectAnimator.ofFloat(tintLayer, "alpha", alpha * tintMaxAlpha)
        ).setDuration(400);
    }
    private void swingRight() {
        // Swings a quarter of the card width to the right after a 100 ms delay.
        createAnimation(getWidth() / 4.0f, 0).setStartDelay(100).setInterpolator(easeIn).startThen(this::returnFromSwingRight);
    }
    private void returnFromSwingLeft() {
        createAnimation(0, 0).setInterpolator(easeOut).startThen(this::swingRight);
    }
    private float calcAngle(float amount)
    {
        // Degrees of rotation: amount 0.5 gives 7.5 degrees, and the sign follows the drag
        // direction.
        return amount * 15;
    }

    private float calcScale(float alpha) {
        // Label scale runs from 0.6 at alpha 0 to 1.0 at alpha 1.
        return alpha * 0.4f + 0.6f;
    }
    /**
     * The immediate counterpart of createAnimation, used while dragging. Any running card
     * animation is ended first so it cannot overwrite the pose. Unlike createAnimation, it
     * tolerates a null card by tinting black.
     */
    private void setPosition(float xOffs, float yOffs) {
        stopAnimatingCard();
        float amount = calcAmount(xOffs);
        float alpha = calcAlpha(amount);
        float scale = calcScale(alpha);
        float angle = calcAngle(amount);

        setTranslationX(xOffs);
        setTranslationY(yOffs);
        setRotation(angle);
        tintLabel.setImageResource(amount < 0 ? R.drawable.quiz_no : R.drawable.quiz_yes);
        tintLabel.setAlpha(tintMaxLabelAlpha * alpha);
        tintLabel.setTranslationY(-10 * alpha);
        tintLabel.setScaleX(scale);
        tintLabel.setScaleY(scale);
        tintLayer.setBackgroundColor((card == null ? 0 : (amount < 0 ? card.left_color : card.right_color)) | 0xff000000);
        tintLayer.setAlpha(alpha * tintMaxAlpha);
    }

    private void setupView(QuizStackView owner, Frame frame) {
        // Inflates the card layout into this view; the child lookups below depend on that layout's
        // ids.
        inflate(getContext(), R.layout.gc_quiz_pickcard, this);
        easeIn = new DecelerateInterpolator();
        easeOut = new AccelerateInterpolator();
        this.owner = owner;
        background = findViewById(R.id.background);
        tintLayer = findViewById(R.id.tintLayer);
        tintLabel = findViewById(R.id.tintLabel);
        videoView = findViewById(R.id.videoView);
        setFrame(frame, false);
    }

    public QuizPickCard(Context context, QuizStackView owner, Frame frame) {
        super(context);
        setupView(owner, frame);
    }

    private void stopAnimatingCard() {
        ObjectAnimatorSet.end("CardAnimate" + this);
    }

    /**
     * Only an active card that has not already been dismissed reacts.
     */
    public void action(QuizController.Side side) {
        if (!active || actionTaken)
            return;
        actionTaken = true;
        active = false;
        tintLabel.setAlpha(tintMaxLabelAlpha);
        int mult = side == QuizController.Side.left ? -1 : 1;
        // Half the screen width plus the card width carries a centred card fully off screen. On a
        // 1080 px screen with a 900 px card, that is ±1440 px.
        float offsX = (mult * (getResources().getDisplayMetrics().widthPixels / 2.0f + getWidth()));

        createAnimation(offsX, 0).setInterpolator(easeIn).startThen(this::removeFromParent);
        // The owner is told after 250 ms, before the 400 ms fly-out ends, so the stack can advance
        // while this card is still leaving.
        postDelayed(()-> onDismissed(side), 250);
    }

    private void onDismissed(QuizController.Side side) {
        owner.cardRemoved(this, side);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot sits at the horizontal centre and at y = bottom, which is the card's bottom
        // edge when top is 0, so rotation swings from the base.
        setPivotX((right - left) / 2.0f);
        setPivotY(bottom);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active || actionTaken)
            return true;
        float time = (System.currentTimeMillis() - lastTime) / 1000f;
        lastTime = System.currentTimeMillis();
        // Momentum decays by 1/(10t+1) per gap, so a 100 ms gap halves it. The first event after a
        // long idle nearly zeroes it, and ACTION_DOWN resets it anyway.
        if (time > 0)
            momentumX /= (10 * time + 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopAnimatingCard();
                dragging = true;
                touchX = event.getRawX();
                momentumX = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // A release faster than 10 card widths per second dismisses the card; a slower
                    // release springs it back to centre over 600 ms.
                    if (momentumX < -10)
                        action(QuizController.Side.left);
                    else if (momentumX > 10)
                        action(QuizController.Side.right);
                    else
                        createAnimation(0, 0).setDuration(600).setInterpolator(easeIn).start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float deltaX = event.getRawX() - lastX;
                    if (time > 0)
                        momentumX += ((deltaX / getWidth()) / time);
                    // The offset is measured from the touch-down point, not from the previous
                    // event.
                    setPosition(event.getRawX() - touchX, 0);
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    momentumX = 0;

                    createAnimation(0, 0).setDuration(600).setInterpolator(easeIn).start();
                }
                break;
        }
        // Updated after every action, including down, so the first move's delta is measured from
        // the touch-down point.
        lastX = event.getRawX();
        return true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Must run before any drag or action, because createAnimation reads card's colours.
     */
    public void setCard(QuizController.Card card, boolean loadVideo) {
        this.card = card;
        background.setImageResource(DrawableFromName.getBackground(card.background));
        tintColorLeft = card.left_color;
        tintColorRight = card.right_color;
        tintLabel.setAlpha(0.0f);
        tintLayer.setAlpha(0.0f);

         // A video that is already playing is left running, so a card keeps its current clip when
         // it is handed a new card.
         if (!videoView.isPlaying())
         {
             videoView.setDataSource(card.video);
             videoView.setVolume(0f);
             videoView.setLooping(true);
             videoView.play();
         }
    }

    /**
     * Ignored while the user drags or after dismissal, so the stack cannot pull a held or
     * departing card.
     */
    public void setFrame(Frame frame, boolean animated) {
        if (dragging || actionTaken)
            return;
        if (animated) {
            // Animates to the frame's offset and scale over 600 ms.
            new ObjectAnimatorSet("CardAnimate" + this,
                    ObjectAnimator.ofFloat(this, "translationX", frame.x),
                    ObjectAnimator.ofFloat(this, "translationY", frame.y),
                    ObjectAnimator.ofFloat(this, "scaleX", frame.scale),
                    ObjectAnimator.ofFloat(this, "scaleY", frame.scale)
            ).setInterpolator(easeIn).setDuration(600).start();
        } else {
            stopAnimatingCard();
            // Resets the drag pose to zero translation rather than to frame.x and frame.y, then
            // applies only the frame's scale.
            setPosition(0, 0);
            setScaleX(frame.scale);
            setScaleY(frame.scale);
        }
    }

    /**
     * Static, so the demo swing plays at most once per process, across all cards.
     */
    private static boolean hasShownHowTo = false;

    /**
     * Target offset in pixels and uniform scale for a card's slot in the deck.
     */
    public static class Frame {
        public int x;
        public int y;
        public float scale;

        public Frame(int x, int y, float scale) {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /**
     * Plays a one-time hint: left a quarter of the card width, back, right, back, then
     * reactivation. Touches are ignored until that chain ends.
     */
    public void shakeAnimationCard()
    {
        if (!hasShownHowTo) {
            hasShownHowTo = true;
            active = false;
            createAnimation(-getWidth() / 4.0f, 0).setInterpolator(easeIn).startThen(this::returnFromSwingLeft);
        }
    }
}
