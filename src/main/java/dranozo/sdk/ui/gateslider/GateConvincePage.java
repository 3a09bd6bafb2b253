/*
 * Shows a page of up to five tappable game icons on cards. Each tap opens that game's store page,
 * and the page never lists the host app itself. init inflates the layout, looks up the cards and
 * icons, then calls clear. clear draws a fresh random set of distinct icons and snaps the cards
 * off screen. update drops the cards back in one after another and bursts smoke from each as it
 * lands. In portrait only the first three cards move, because both clear and update return before
 * cards 3 and 4.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.plattysoft.leonids.ParticleSystem;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class GateConvincePage extends RelativeLayout {
    /**
     * Unlike GateFeaturePage, this logger is built with explicit flags.
     */
    private static final Log log = new Log("GateConvincePage",false,true,true);

    private CardView card_convince0;
    private CardView card_convince1;
    private CardView card_convince2;
    private CardView card_convince3;
    private CardView card_convince4;

    private ImageView img_convince0;
    private ImageView img_convince1;
    private ImageView img_convince2;
    private ImageView img_convince3;
    private ImageView img_convince4;
    /**
     * Set inside init just before clear runs, so the clear call made during construction also
     * moves the cards off screen.
     */
    private boolean initialized;

    /**
     * The view argument is ignored; only the icon's package name is used.
     */
    private void openGamePage(GameIcon icon, View view) {
        DranoZo.openGooglePlayPage(getContext(), icon.packageName);
    }

    private ViewGroup getParentViewGroup(View view) {
        return (ViewGroup) view.getParent();
    }

    /**
     * Particles are drawn in the card's parent so they can spread beyond the card.
     */
    private void emitSmoke(View view){
        Drawable smoke = ContextCompat.getDrawable(view.getContext(), R.drawable.smoke);
        // Up to 100 smoke particles, each living 12000 ms.
        ParticleSystem ps = new ParticleSystem(getParentViewGroup(view), 100, smoke, 12000);
        ps.setScaleRange(0.7f, 1.3f);
        // Speeds between 0.07 and 0.56 at angles from 0 to 180 degrees, with a small acceleration
        // toward 90 degrees.
        ps.setSpeedModuleAndAngleRange(0.07f,0.56f, 0, 180);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00013f, 90);
        ps.setFadeOut(1200, new AccelerateInterpolator());
        // A single burst of 70 particles from the card, fading out over the last 1200 ms.
        ps.oneShot(view, 70);
    }

    private boolean isPortrait(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void setRandomIconAction(ImageView img_convince, List<GameIcon> icons){
        if (img_convince == null)
            return;

        // Example: with 20 icons left and Math.random() = 0.73, the index is (int) 14.6 = 14.
        int random_index = (int) (Math.random() * icons.size());
        // Removing the chosen icon from the shared list keeps the five picks made in clear
        // distinct.
        GameIcon randomIcon = icons.remove(random_index);

        img_convince.setImageDrawable(getResources().getDrawable(randomIcon.iconRes, getContext().getTheme()));
        img_convince.setOnClickListener(view -> openGamePage(randomIcon, view));
    }

    /**
     * Translate a view Y axis
     *
     * @param view      the view that you want to animate
     * @param fromY     view will be translate from this value
     * @param toY       view will be translate to this value
     * @param duration  duration
     * @param startTime startTime
     * @return ObjectAnimator object
     */
    private ObjectAnimator translateViewY(final View view, final float fromY, final float toY, final long duration, final long startTime) {
        // TRANSLATION_Y is the View property inherited through RelativeLayout.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, TRANSLATION_Y, fromY, toY);
        try {
            animator.setDuration(duration);
            animator.setStartDelay(startTime);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();


        } catch (Exception e) {
            log.error("Exception starting animation",e);
        }
        return animator;
    }

    public GateConvincePage(Context context) {
        super(context);
        init();
    }

    /**
     * Equality and hash use only the package name, and toString returns it, so equals matches any
     * object whose toString equals that name.
     */
    private static class GameIcon {
        public int iconRes;
        public String packageName;

        public GameIcon(int iconRes, String packageName) {
            this.iconRes = iconRes;
            this.packageName = packageName;
        }

        @Override
        public boolean equals(Object obj) {
            return obj.toString().equals(this.packageName);
        }

        @Override
        public int hashCode() {
            return this.packageName.hashCode();
        }

        @Override
        public String toString() {
            return this.packageName;
        }
    }

    /**
     * Rebuilds the 21-entry pool on every call, so each clear can show a different random
     * selection.
     */
    public void clear() {
        List<GameIcon> icons = new ArrayList<GameIcon>();
        icons.add(new GameIcon(R.drawable.gameicon01,"com.gun.bnc"));
        icons.add(new GameIcon(R.drawable.gameicon02,"dranozo.deathbat"));
        icons.add(new GameIcon(R.drawable.gameicon03,"dranozo.flickfishingredux"));
        icons.add(new GameIcon(R.drawable.gameicon04,"dranozo.gears"));
        icons.add(new GameIcon(R.drawable.gameicon05,"com.CasualLabs.PaintItBack"));
        icons.add(new GameIcon(R.drawable.gameicon06,"com.tastypoisongames.prpg"));
        icons.add(new GameIcon(R.drawable.gameicon07,"dranozo.puzzlejuice"));
        icons.add(new GameIcon(R.drawable.gameicon08,"dranozo.roofbot"));
        icons.add(new GameIcon(R.drawable.gameicon09,"dranozo.thepathtoluma"));
        icons.add(new GameIcon(R.drawable.gameicon10,"dranozo.aralon"));
        icons.add(new GameIcon(R.drawable.gameicon11,"com.armorgames.sushicatwords"));
        icons.add(new GameIcon(R.drawable.gameicon12,"com.armorgames.thebigjourney.android"));
        icons.add(new GameIcon(R.drawable.gameicon13,"dranozo.orcvengeance"));
        icons.add(new GameIcon(R.drawable.gameicon14,"dranozo.tokitori"));
        icons.add(new GameIcon(R.drawable.gameicon15,"dranozo.swapthis"));
        icons.add(new GameIcon(R.drawable.gameicon16,"com.crescentmoongames.neonshadow"));
        icons.add(new GameIcon(R.drawable.gameicon17,"dranozo.circa.infinity"));
        icons.add(new GameIcon(R.drawable.gameicon18,"dranozo.bardbarian"));
        icons.add(new GameIcon(R.drawable.gameicon19,"dranozo.spider2"));
        icons.add(new GameIcon(R.drawable.gameicon20,"dranozo.fireballse"));
        icons.add(new GameIcon(R.drawable.gameicon21,"dranozo.swordsandsoldiers"));

        // Don't advertise the running game itself
        String ownPackage = getContext().getPackageName();
        // Removes at most one entry, the first match, then stops.
        for (int i = 0; i < icons.size(); i++) {
            if (icons.get(i).packageName.equals(ownPackage)) {
                icons.remove(i);
                break;
            }
        }

        setRandomIconAction(img_convince0, icons);
        setRandomIconAction(img_convince1, icons);
        setRandomIconAction(img_convince2, icons);
        setRandomIconAction(img_convince3, icons);
        setRandomIconAction(img_convince4, icons);

        if (!initialized)return;
        // A 1 ms animation from 0 to -1000 px effectively snaps the card off screen before update
        // slides it back.
        translateViewY(card_convince0, 0, -1000, 1, 0);
        translateViewY(card_convince1, 0, -1000, 1, 0);
        translateViewY(card_convince2, 0, -1000, 1, 0);
        // Cards 3 and 4 stay where they are in portrait, matching update, which never animates
        // them there.
        if (isPortrait())return;
        translateViewY(card_convince3, 0, -1000, 1, 0);
        translateViewY(card_convince4, 0, -1000, 1, 0);
    }

    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_convince, this);
        card_convince0 = findViewById(R.id.card_convince0);
        card_convince1 = findViewById(R.id.card_convince1);
        card_convince2 = findViewById(R.id.card_convince2);

        card_convince3 = findViewById(R.id.card_convince3);
        card_convince4 = findViewById(R.id.card_convince4);

        img_convince0 = findViewById(R.id.img_convince0);
        img_convince1 = findViewById(R.id.img_convince1);
        img_convince2 = findViewById(R.id.img_convince2);

        img_convince3 = findViewById(R.id.img_convince3);
        img_convince4 = findViewById(R.id.img_convince4);

        initialized = true;

        clear();

        log.info("initialized");
    }

    /**
     * Does nothing until init has run.
     */
    public void update() {
        if (!initialized) return;

        float offScreenY = -1000;

        // Each card falls from -1000 px to 0 over 150 ms, starting 150 ms after the previous one
        // (0, 150, 300, 450, 600), and emits smoke when it lands.
        translateViewY(card_convince0, offScreenY, 0, 150, 0).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                emitSmoke(card_convince0);
            }
        });

        translateViewY(card_convince1, offScreenY, 0, 150, 150).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emitSmoke(card_convince1);
            }
        });

        translateViewY(card_convince2, offScreenY, 0, 150, 300).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emitSmoke(card_convince2);
            }
        });
        if (isPortrait()) return;
        translateViewY(card_convince3, offScreenY, 0, 150, 450).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emitSmoke(card_convince3);
            }
        });
        translateViewY(card_convince4, offScreenY, 0, 150, 600).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emitSmoke(card_convince4);
            }
        });
    }

    public GateConvincePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateConvincePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
