/*
 * Builds a backdrop of game icons that drift sideways forever while rocking slightly, placing them
 * in a constraint layout inflated from a layout resource. Every constructor calls init, which
 * inflates the layout, clears any icons recorded in iconViews and then fills the layout for the
 * current orientation. Portrait gets 10 rows of 4 staggered icons and landscape gets one row of
 * 40. Each icon gets two infinite animators: a rotation with a random delay, and a linear slide
 * that is seeked so the icon starts part way through its cycle. iconViews holds the created views
 * so clear can detach them, while load and update only log the layout size.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import dranozo.sdk.R;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.util.Random;

public class GateGamesPage extends RelativeLayout {
    private static final Log log = new Log( GateGamesPage.class.getSimpleName());

    public GateGamesPage(Context context) {
        super(context);
        init();
    }

    /**
     * Rocks the view from start to dest degrees and back (REVERSE, infinite) after the given
     * delay; it starts at once and the animator is not kept, so nothing here can stop it.
     */
    private void rotateView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator  anim = ObjectAnimator.ofFloat(view, View.ROTATION, start, dest);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
    }

    /**
     * Builds but does not start an endless horizontal slide that jumps back to start on each
     * repeat; returning it lets the caller set an interpolator and seek before starting.
     */
    private ObjectAnimator translateView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator  anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, start, dest);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.setRepeatMode(ObjectAnimator.RESTART);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        return anim;
    }

    /**
     * 21 drawables; icon i uses entry i % 21, so the icons repeat the set, e.g. icons 0 and 21
     * both show gameicon01.
     */
    int[] gameicons = new int[]{R.drawable.gameicon01, R.drawable.gameicon02, R.drawable.gameicon03, R.drawable.gameicon04, R.drawable.gameicon05, R.drawable.gameicon06, R.drawable.gameicon07,
                                R.drawable.gameicon08, R.drawable.gameicon09, R.drawable.gameicon10, R.drawable.gameicon11, R.drawable.gameicon12, R.drawable.gameicon13, R.drawable.gameicon14,
                                R.drawable.gameicon15, R.drawable.gameicon16, R.drawable.gameicon17, R.drawable.gameicon18, R.drawable.gameicon19, R.drawable.gameicon20, R.drawable.gameicon21};

    /**
     * Sized 40 so clear has an array to walk on the first init; init_icons and init_icons_land
     * replace it with one sized rows*columns.
     */
    View[] iconViews = new View[5*8];

    /**
     * Detaches every recorded icon from its parent and then drops the array, so a second call
     * returns at once; an init method must run again before icons exist.
     */
    public void clear()
    {
        if(iconViews == null)
            return;
        for(int i = 0; i < iconViews.length; i++) {
            View iconView = iconViews[i];
            if(iconView != null) {
                ((ViewManager)iconView.getParent()).removeView(iconView);
                iconViews[i] = null;
            }
        }
        iconViews = null;
    }

    protected void init() {
        log.info("Inflating");
        inflate(getContext(), R.layout.gc_gate_games, this);
        // On the first init iconViews holds only nulls, so this just sets it to null before an
        // icon builder allocates a new array.
        clear();
        log.info("Init icons");
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if(isPortrait) {init_icons();} else {init_icons_land();}

        log.info("Initialized");
    }

    /**
     * Portrait: icon i takes col = i % 4 and row = i / 4, where col sets the top margin in 50dp
     * steps and row sets the start margin in 100dp steps, with odd cols shifted 50dp; so the four
     * cols form staggered horizontal lanes.
     */
    public void init_icons() {
        ConstraintLayout mainConstraint = findViewById(R.id.gc_mainConstraint);
        ConstraintSet set = new ConstraintSet();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int rows = 10;
        int columns = 4;

        iconViews = new View[rows*columns];

        float dp_1 = Dimensions.convertDpToPx(getContext(), 1);
        float dp_100 = 100*dp_1;
        float dp_50 = 50*dp_1;
        for(int i=0;i<rows*columns;i++) {
            int col = i % columns;
            int row = i / columns;

            // Inflate
            View icon = inflater.inflate(R.layout.gc_game_icon, mainConstraint, false);
            // A generated id lets the ConstraintSet address the view; addView with index 0 then
            // puts each icon beneath the children already in the layout.
            icon.setId(View.generateViewId());

            ImageView imgView = icon.findViewById(R.id.img_game_icon);
            imgView.setImageResource(gameicons[i%gameicons.length]);

            // add it to the constraint layout
            mainConstraint.addView(icon,0);

            // Constrain the icon's top and start to the parent
            set.clone(mainConstraint);
            // The set is cloned after each addView so it includes the new child, and applying it
            // every pass keeps the constraints of earlier icons.
            set.connect( icon.getId(), ConstraintSet.TOP, mainConstraint.getId(), ConstraintSet.TOP, col*(int)dp_50 );

            // Example: i = 5 gives col 1 and row 1, so a top margin of 50dp and left = 100dp +
            // 50dp = 150dp.
            float left = col%2 == 0 ? (row*dp_100) : (row*dp_100 + dp_50);
            set.connect( icon.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int)left );
            set.applyTo(mainConstraint);

            iconViews[i] = icon;
            // The rotation delay is 0 to 4500 ms in 500 ms steps, so icons do not rock in step.
            Random r = new Random();
            rotateView(iconViews[i], -5, 5, 2000, r.nextInt(10)*500);
            // The slide runs from 950dp - left to -100dp - left, 1050dp over 50 s, so every icon
            // moves at the same speed whatever its position.
            float dest = 9.5f*dp_100 - left;
            ObjectAnimator anim = translateView(iconViews[i], dest, -dp_100 - left, 50000, 0);
            anim.setInterpolator(new LinearInterpolator());
            // Seeks to dest / 1100dp of the cycle; for left = 150dp, dest = 800dp, so the play
            // time is about 36363 ms and the translation about 36dp, spreading the icons out
            // instead of starting them all at the right.
            anim.setCurrentPlayTime((long)(50000*dest/(11f*dp_100)));
            anim.start();
        }
    }

    /**
     * Landscape: 40 icons in one row, each 30px below the top and 100dp (truncated to whole
     * pixels) apart from the start.
     */
    public void init_icons_land() {
        ConstraintLayout mainConstraint = findViewById(R.id.gc_mainConstraint);
        ConstraintSet set = new ConstraintSet();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int rows = 1;
        int columns = 40;

        iconViews = new View[rows*columns];

        float dp_1 = Dimensions.convertDpToPx(getContext(), 1);
        float dp_100 = 100*dp_1;
        for(int i=0;i < rows*columns;i++) {
            int col = i % columns;

            // Inflate
            View icon = inflater.inflate(R.layout.gc_game_icon_land, mainConstraint, false);
            icon.setId(View.generateViewId());

            ImageView imgView = icon.findViewById(R.id.img_game_icon);
            imgView.setImageResource(gameicons[i%gameicons.length]);

            // add it to the constraint layout
            mainConstraint.addView(icon,0);

            // Constrain the icon's top and start to the parent
            set.clone(mainConstraint);
            set.connect( icon.getId(), ConstraintSet.TOP, mainConstraint.getId(), ConstraintSet.TOP, 30 );

            float left = (col*(int)dp_100);
            set.connect( icon.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int)left );
            set.applyTo(mainConstraint);

            iconViews[i] = icon;
            Random r = new Random();
            rotateView(iconViews[i], -5, 5, 2000, r.nextInt(10)*500);
            // The row's full width, 40 * 100dp.
            float dest = (columns)*(int)dp_100;
            // Each icon slides from dest minus its offset to -300px minus its offset, which covers
            // dest + 300 px in 200 s.
            ObjectAnimator anim = translateView(iconViews[i], dest - (col*(int)dp_100), -300-(col*(int)dp_100), 200000, 0);
            anim.setInterpolator(new LinearInterpolator());
            // Seeks to the fraction start / (dest + 300), so the starting translation is start -
            // (dest + 300) * start / (dest + 300), about 0; each icon begins near its laid-out
            // spot, e.g. col 0 begins with dest / (dest + 300) of its cycle already played.
            anim.setCurrentPlayTime((long)(200000*(dest - (col*(int)dp_100))/(dest+300)));
            anim.start();
        }
    }

    /**
     * Only logs the layout's height, which is 0 if this is called before the layout pass.
     */
    public void load() {
        ConstraintLayout mainConstraint = findViewById(R.id.gc_mainConstraint);

        log.debug("height="+mainConstraint.getHeight());
    }

    /**
     * Logs width:height of the main layout and changes nothing.
     */
    public void update() {
        ConstraintLayout mainConstraint = findViewById(R.id.gc_mainConstraint);
        log.debug(""+mainConstraint.getWidth()+":"+mainConstraint.getHeight());
    }

    public GateGamesPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateGamesPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
