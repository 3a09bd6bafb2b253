/*
 * Shows the subscription logo page: update picks headline text for the given usage and starts
 * looping animations on the logo and on a swipe hint. update runs its body only once per instance,
 * guarded by isStarted, so later calls keep the first text and animators. The swipe hint repeats a
 * 2.5 s slide, and each start and repeat fades it in and out and replays the finger gesture in
 * rotateFinger, whose two phases last 2 s in total and so end inside one cycle.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

public class GateLogoPage extends RelativeLayout
{
    private static final Log log = new Log( GateLogoPage.class.getSimpleName());
    /**
     * Only update assigns these animators.
     */
    private ObjectAnimator animRotate = null;
    private ObjectAnimator animScale = null;
    private ObjectAnimator animMove = null;


    private boolean isStarted = false;

    public GateLogoPage(Context context) {
        super(context);
        init();
    }


    public void clear()
    {
    }

    /**
     * A null or empty game name becomes "This game", so the headline always starts with a name.
     */
    private String fixName(String name)
    {
        return name==null || name.length() == 0 ? "This game" : name;
    }

    /**
     * Plays one press gesture: the up image while tilting from 15 to 5 degrees over 500 ms, then
     * on end the down image while tilting from 5 to -15 over 1500 ms. Each call makes new
     * animators, so overlapping calls drive the same ImageView at once.
     */
    private void rotateFinger() {
        ImageView finger = findViewById(R.id.imgFinger);
        ObjectAnimator animUp = ObjectAnimator.ofFloat(finger, View.ROTATION,15,5);
        animUp.setDuration(500);
        ObjectAnimator animDown = ObjectAnimator.ofFloat(finger, View.ROTATION,5,-15);
        animDown.setDuration(500*3);
        animUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                finger.setImageResource(R.drawable.dragfingerup);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finger.setImageResource(R.drawable.dragfingerdown);
                animDown.start();
            }
        });
        if(animUp.isRunning()) {animUp.end();}
        if(animDown.isRunning()) {animDown.end();}
        animUp.start();
    }

    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_logo, this);
        log.info("initialized");
    }

    public void update(GateSliderActivity.Usage usage)
    {
        if(isStarted)
            return;
        // Set before any work, so every later call returns above.
        isStarted = true;
        if(animRotate!=null) {animRotate.end();}
        if(animScale!=null) {animScale.end();}
        if(animMove!=null) {animMove.end();}

        TextView  topTitle = findViewById(R.id.top_title);
        TextView  bottomTitle = findViewById(R.id.bottom_title);

        // A null usage is treated as Home, which falls to the default branch.
        if(usage==null) {usage = GateSliderActivity.Usage.Home;}
        switch(usage)
        {
            case Gate:
            {
                topTitle.setText("You've discovered a");
                bottomTitle.setText("subscription feature!");
                break;
            }
            case TimedGate:
            {
                topTitle.setText("Oops! Your trial time has expired!\nSign up for");
                bottomTitle.setText("to continue playing!");
                break;
            }
            case HardGate:
            {
                // GCConfig.instance and its game must be non-null here and in the default branch,
                // or reading name throws.
                topTitle.setText(""+fixName(GCConfig.instance.game.name)+" requires a");
                bottomTitle.setText("subscription");
                break;
            }
            default:
            {
                topTitle.setText(""+fixName(GCConfig.instance.game.name)+" is better with an unlimited");
                bottomTitle.setText("subscription");
            }
        }

        ImageView logo = findViewById(R.id.imageView);
        // The logo tilts between -1 and 1 degrees every 2 s and, below, pulses between 100% and
        // 105% size every 1 s, both forever.
        animRotate = ObjectAnimator.ofFloat(logo, View.ROTATION,-1,1);
        animRotate.setDuration(2000);
        animRotate.setRepeatMode(ObjectAnimator.REVERSE);
        animRotate.setRepeatCount(ObjectAnimator.INFINITE);
        animRotate.start();

        animScale = ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f));
        animScale.setDuration(1000);
        animScale.setRepeatMode(ObjectAnimator.REVERSE);
        animScale.setRepeatCount(ObjectAnimator.INFINITE);
        animScale.start();

        View viewSwipe = findViewById(R.id.viewSwipe);

        // Starts hidden; appear and disappear each give only a target value, so they fade from
        // whatever alpha the view has when they start.
        viewSwipe.setAlpha(0);
        ObjectAnimator appear = ObjectAnimator.ofFloat(viewSwipe, View.ALPHA,1);
        appear.setDuration(500);
        ObjectAnimator disappear = ObjectAnimator.ofFloat(viewSwipe, View.ALPHA,0);
        disappear.setDuration(500);
        // Slides the hint from 50 to -200 px along X every 2500 ms, jumping back on each repeat.
        animMove = ObjectAnimator.ofFloat(viewSwipe, View.TRANSLATION_X,50,-200);
        animMove.setDuration(2500);
        animMove.setRepeatMode(ObjectAnimator.RESTART);
        animMove.setRepeatCount(ObjectAnimator.INFINITE);
        animMove.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                appear.start();
                // Fade-in takes 0 to 0.5 s and fade-out 1.5 to 2.0 s, so each 2.5 s pass shows the
                // hint fully from 0.5 to 1.5 s and hides it for the last 0.5 s.
                disappear.setStartDelay(1500);
                disappear.start();
                rotateFinger();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                appear.start();
                disappear.setStartDelay(1500);
                disappear.start();
                rotateFinger();
            }
        });
        animMove.start();
    }

    public GateLogoPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateLogoPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
