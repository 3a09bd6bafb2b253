/*
 * Shows three benefit rows and a looping caption. init inflates the layout, caches the row views,
 * decodes six emoji bitmaps and shrinks them to 30dp, sets each row's text, then calls clear to
 * snap the rows to hidden. update reveals the rows with staggered fade, spin and grow animations.
 * play_effect starts a 2 s looping timer that feeds the next sentence, and from the second tick a
 * bitmap, to the EvaporateTextView. The timer is cancelled when the view leaves its window.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import dranozo.sdk.R;
import dranozo.sdk.ui.htextview.EvaporateTextView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GatePlayPage extends RelativeLayout
{
    private static final Log log = new Log( GateLoginPage.class.getSimpleName());

    public GatePlayPage(Context context) {
        super(context);
        init();
    }

    /**
     * Animates alpha from start to dest once after the delay; with the 1 ms duration that clear
     * passes, the change is practically immediate.
     */
    private void fadeinView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, start, dest);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.start();
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * One-shot rotation; the animator is not kept, so it cannot be cancelled from here.
     */
    private void rotateView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator  anim = ObjectAnimator.ofFloat(view, View.ROTATION, start, dest);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.start();
    }

    /**
     * Keeps the aspect ratio and makes the longer side equal maxImageSize; e.g. 120x60 with a max
     * of 90 gives ratio min(0.75, 1.5) = 0.75 and a 90x45 result. Smaller images are enlarged the
     * same way.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    /**
     * Scales X and Y together, so the view grows or shrinks uniformly about its pivot.
     */
    private void scaleView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, start, dest),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, start, dest));

        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.start();
    }
    private void translateView(View view, float start, float dest, long duration, long delay)
    {
        ObjectAnimator  anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, start, dest);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.start();
    }

    private LinearLayout view_play0, view_play1, view_play2;
    private ImageView img_play0, img_play1, img_play2;
    private TextView txt_play0, txt_play1, txt_play2;
    private EvaporateTextView txt_eff0;
    /**
     * Read by the same index as sentences: on each repeat emojiBitmaps[index] is shown with
     * sentences[index]. Entries 0 and 5 decode the same drawable.
     */
    Bitmap[] emojiBitmaps= new Bitmap[6];

    /**
     * Returns the rows to their hidden start state in about 1 ms: each row transparent and its
     * text rotated to -90 degrees and scaled to 0, ready for update to animate back.
     */
    public void clear()
    {
        fadeinView(view_play0, 1, 0, 1, 0);
        rotateView(txt_play0,0,-90, 1, 0);
        scaleView(txt_play0,1,0, 1, 0);

        fadeinView(view_play1, 1, 0, 1, 0);
        rotateView(txt_play1,0,-90, 1, 0);
        scaleView(txt_play1,1,0, 1, 0);

        fadeinView(view_play2, 1, 0, 1, 0);
        rotateView(txt_play2,0,-90, 1, 0);
        scaleView(txt_play2,1,0, 1, 0);
    }

    /**
     * Turns a code point into a one- or two-char String; Character.toChars throws
     * IllegalArgumentException for an invalid code point.
     */
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

    protected void init() {
        log.info("init");

        inflate(getContext(), R.layout.gc_gate_play, this);

        view_play0 = findViewById(R.id.view_play0);
        view_play1 = findViewById(R.id.view_play1);
        view_play2 = findViewById(R.id.view_play2);

        txt_play0 = findViewById(R.id.txt_play0);
        txt_play1 = findViewById(R.id.txt_play1);
        txt_play2 = findViewById(R.id.txt_play2);

        txt_eff0 = findViewById(R.id.text_eff0);

        // Bitmaps are fitted to a 30dp box; e.g. at 3 px per dp the longer side becomes 90px.
        int icon_width = 30;
        emojiBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.sunglass);
        emojiBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.heartface);
        emojiBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.checkmarker);
        emojiBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.tongue);
        emojiBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.bestfinger);
        emojiBitmaps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.sunglass);

        float dp_1 = Dimensions.convertDpToPx(getContext(), 1);
        for(int i=0; i<emojiBitmaps.length; i++) {
            // decodeResource can return null, so a missing bitmap stays null and is skipped later
            // in onAnimationRepeat.
            if(emojiBitmaps[i] != null) {
                emojiBitmaps[i] = scaleDown(emojiBitmaps[i], (int)(icon_width*dp_1), true);
            }
        }

        // These locals take each row's second child rather than the fields of the same name, so
        // the text goes to the view at index 1 in each row.
        TextView txt_play0 = (TextView)view_play0.getChildAt (1);
        TextView txt_play1 = (TextView)view_play1.getChildAt (1);
        TextView txt_play2 = (TextView)view_play2.getChildAt (1);
        // Both orientations receive the same three HTML strings, where b bolds and br breaks the
        // line.
        if(isPortrait()) {
            txt_play0.setText(Html.fromHtml("<b>Download DranoZo games</b> <br>free on the App Store"));
            txt_play1.setText(Html.fromHtml("<b>Your subscription works <br>automatically</b> in all games"));
            txt_play2.setText(Html.fromHtml("<b>Play the full games</b> with no <br>ads or interruptions!"));
        }
        else {
            txt_play0.setText(Html.fromHtml("<b>Download DranoZo games</b> <br>free on the App Store"));
            txt_play1.setText(Html.fromHtml("<b>Your subscription works <br>automatically</b> in all games"));
            txt_play2.setText(Html.fromHtml("<b>Play the full games</b> with no <br>ads or interruptions!"));
        }
        // Rows stay hidden until update animates each one in.
        clear();
        log.info("initialized");
    }

    String[] sentences = new String[]{
            "Tons of iconic games"
            ,"No ads\uD83D"
            ,"No additional purchases\uD83D"
            ,"Pure, uninterupted fun\uD83D"
            ,"New games every week\uD83D"
            ,"Cancel anytime\uD83D"
    };

    /**
     * Index of the next sentence; it is kept across play_effect calls, so a restarted timer
     * continues where the last one stopped.
     */
    int index = 0;
    private ObjectAnimator anim_eff0 = null;
    public void play_effect()
    {
        // A running timer is left alone, so repeated calls do not stack caption changes.
        if(anim_eff0!=null && anim_eff0.isRunning()) return;

        // A rotation from 0 to 0 leaves the text still; the animator only serves as a repeating 2
        // s tick for the listener.
        anim_eff0 = ObjectAnimator.ofFloat(txt_eff0, View.ROTATION,0,0);
        anim_eff0.setDuration(2000);
        anim_eff0.setStartDelay(0);
        anim_eff0.setRepeatMode(ObjectAnimator.RESTART);
        anim_eff0.setRepeatCount(ObjectAnimator.INFINITE);
        anim_eff0.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Wraps before reading, so index stays in 0..5, and a fresh page first shows
                // sentences[0].
                if(index>=sentences.length) {index=0;}

                txt_eff0.animateText(sentences[index++]);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if(index>=sentences.length) {index=0;}
                // The bitmap uses the same index as the sentence about to show; e.g. the second
                // tick shows bitmap 1 with sentences[1]. A null bitmap leaves the previous one in
                // place.
                if(emojiBitmaps[index]!=null) {
                    txt_eff0.setBitmap(emojiBitmaps[index]);
                }

                txt_eff0.animateText(sentences[index++]);
            }
        });
        anim_eff0.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the infinite timer so its listener no longer changes the text after detachment; a
        // later play_effect builds a new timer, since a cancelled one is not running.
        if(anim_eff0!=null) {anim_eff0.cancel();}
        super.onDetachedFromWindow();
    }

    /**
     * Row n fades in over 1000 ms after n*100 ms. Its text grows from 0 over 500 ms after n*100 ms
     * and turns back from -90 degrees over 500 ms after 200 + n*100 ms, giving a cascade from row
     * 0 to row 2.
     */
    public void update()
    {
        fadeinView(view_play0, 0, 1, 1000, 0);
        rotateView(txt_play0,-90,0, 500, 200);
        scaleView(txt_play0,0,1, 500, 0);

        fadeinView(view_play1, 0, 1, 1000, 100);
        rotateView(txt_play1,-90,0, 500, 300);
        scaleView(txt_play1,0,1, 500, 100);

        fadeinView(view_play2, 0, 1, 1000, 200);
        rotateView(txt_play2,-90,0, 500, 400);
        scaleView(txt_play2,0,1, 500, 200);
    }

    public GatePlayPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GatePlayPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
