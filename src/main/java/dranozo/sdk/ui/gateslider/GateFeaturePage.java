/*
 * Shows a page with up to four feature rows and a looping background video. The constructors run
 * init, which looks up the rows, icons and video view and then calls clear to hide everything.
 * load_video stops the player and points it at the configured background video with centre-crop
 * scaling. update sets the header, slides the rows in from the left one after another, fades in
 * their icons, fills the rows from the gate's benefit list, and starts looping playback. clear
 * pauses the video; close stops it.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GateFeaturePage extends RelativeLayout {
    private static final Log log = new Log("GateFeaturePage");

    private LinearLayout view_feature0;
    private LinearLayout view_feature1;
    private LinearLayout view_feature2;
    private LinearLayout view_feature3;
    private ImageView img_feature0;
    private ImageView img_feature1;
    private ImageView img_feature2;
    private ImageView img_feature3;

    private TextureVideoView mTextureVideoView;

    public GateFeaturePage(Context context) {
        super(context);
        init();
    }

    /**
     * Despite its name, it animates alpha in either direction; clear uses it to fade to 0.
     */
    private void fadeinView(final View view, final float from, final float to, final long duration, final long startTime) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        animator.setDuration(duration);
        animator.setStartDelay(startTime);
        animator.start();
    }

    /**
     * Translate a view horizontally
     *
     * @param view      the view that you want to translate
     * @param fromX     view will be translate from this value
     * @param toX       view will be translate to this value
     * @param duration  duration
     * @param startTime startTime
     */
    private void translateView(final View view, final float fromX, final float toX, final long duration, final long startTime) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, TRANSLATION_X, fromX, toX);
        animator.setDuration(duration);
        animator.setStartDelay(startTime);
        animator.start();
    }


    public void clear() {
        // Rows start 1000dp to the left, in pixels for this screen, so update can slide them in.
        view_feature0.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
        view_feature1.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
        view_feature2.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
        view_feature3.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));

        // A 1 ms fade to alpha 0 hides the icons almost at once.
        fadeinView(img_feature0, 1f, 0f, 1, 0);
        fadeinView(img_feature1, 1f, 0f, 1, 0);
        fadeinView(img_feature2, 1f, 0f, 1, 0);
        fadeinView(img_feature3, 1f, 0f, 1, 0);

        mTextureVideoView.pause();
    }

    public void close()
    {
        mTextureVideoView.stop();
    }


    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_feature, this);

        view_feature0 = findViewById(R.id.view_feature0);
        view_feature1 = findViewById(R.id.view_feature1);
        view_feature2 = findViewById(R.id.view_feature2);
        view_feature3 = findViewById(R.id.view_feature3);

        img_feature0 = findViewById(R.id.img_feature0);
        img_feature1 = findViewById(R.id.img_feature1);
        img_feature2 = findViewById(R.id.img_feature2);
        img_feature3 = findViewById(R.id.img_feature3);

        mTextureVideoView = findViewById(R.id.cropTextureView);

        clear();

        log.info("initialized");
    }


    /**
     * Stops any current playback before setting the source, so a later update plays the configured
     * video from the start.
     */
    public void load_video() {
        mTextureVideoView.stop();
        mTextureVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        mTextureVideoView.setDataSource(getContext(), Uri.parse(GCConfig.C.dranozo.backgroundVideo));
    }


    public void update(String gateName) {

        TextView tv = findViewById(R.id.header);
        tv.setText("Unlimited features in " + GCConfig.C.dranozo.name);

        // Each row starts its own width plus 200 px to the left and slides to 0 over 500 ms,
        // starting 100 ms after the previous row; its icon fades in over 500 ms once the row's
        // slide has finished (delays 500, 600, 700, 800).
        translateView(view_feature0, -view_feature0.getWidth() - 200, 0, 500, 0);
        fadeinView(img_feature0, 0f, 1f, 500, 500);
        translateView(view_feature1, -view_feature1.getWidth() - 200, 0, 500, 100);
        fadeinView(img_feature1, 0f, 1f, 500, 600);
        translateView(view_feature2, -view_feature2.getWidth() - 200, 0, 500, 200);
        fadeinView(img_feature2, 0f, 1f, 500, 700);
        translateView(view_feature3, -view_feature3.getWidth() - 200, 0, 500, 300);
        fadeinView(img_feature3, 0f, 1f, 500, 800);


        int featureTextViewIds[] = {R.id.feature0, R.id.feature1, R.id.feature2, R.id.feature3};
        int featureViewIds[] = {R.id.view_feature0, R.id.view_feature1, R.id.view_feature2, R.id.view_feature3};
        // The benefit list for this gate fills rows in order.
        String[] benefits = GCConfig.C.getGame().getSubBenefits(gateName);

        for (int i = 0; i < featureTextViewIds.length; i++) {
            // Example: with two benefits, rows 0 and 1 show them and rows 2 and 3 are set to GONE;
            // rows also hide when their entry is an empty string.
            if ((i < benefits.length) && !"".equals(benefits[i])) {
                ((TextView) findViewById(featureTextViewIds[i])).setText(benefits[i]);
                findViewById(featureViewIds[i]).setVisibility(View.VISIBLE);
            } else
                findViewById(featureViewIds[i]).setVisibility(View.GONE); // Dont Show if there is no list for the menu text
        }

        // Playback restarts here after clear paused it, and looping is turned on right after
        // starting.
        mTextureVideoView.play();
        mTextureVideoView.setLooping(true);
    }

    public GateFeaturePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateFeaturePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
