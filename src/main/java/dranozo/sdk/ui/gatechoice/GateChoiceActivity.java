/*
 * Shows a "choice" gate: a title, a looping background video, a subscription button and a
 * limited-play button, each laid into a window sized to the screen. Launch hands the arguments to
 * launch, whose binder copies them into the new activity and tracks a "Gate Opened" event.
 * didCreate wires the views and the video. Every exit path (close button, back, limited button,
 * successful purchase) goes through close and then fireCompletedCallback, which tracks "Gate
 * Closed" and reports a Result to the optional callback.
 */
package dranozo.sdk.ui.gatechoice;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.io.IOException;
import java.util.Date;

public class GateChoiceActivity extends GCActivity {
    private static final Log log = new Log("GateChoiceView",false,true,true);


    /**
     * Filled by bindArgs; name also serves as the gate name in both the opened and closed tracking
     * events.
     */
    private String name;
    private String title;
    private String videoText;
    /**
     * May be null; fireCompletedCallback skips the report in that case.
     */
    private Callback callback;
    /**
     * Set to null in onDestroy, which is why the video listener, onPause and playVideo check it
     * before use.
     */
    private TextureVideoView _videoView;

    //region Ctor
    public static void Launch(
            Activity host,
            final String name,
            final String title,
            final String videoText,
            final Callback callback) {
        // The lambda only stores the arguments and tracks the opening event; the layout and wiring
        // happen later in didCreate.
        launch(host, GateChoiceActivity.class, R.layout.gc_choice,
                activity -> bindArgs(name, title, videoText, callback, activity)
        );
    }

    private static void bindArgs(String name, String title, String videoText, Callback callback, GateChoiceActivity activity) {
        activity.name = name;
        activity.title = title;
        activity.videoText = videoText;
        activity.callback = callback;
        DranoZo.events().track("Gate Opened", "Subscription Referral Element",
                name, "Gate Name",name, "Gate Type", "choice");
    }
    //endregion

    public enum Result {
        subscribed,
        limitedplay,
        closed
    }

    public interface Callback {
        void completed(Result result);
    }


    @Override
    protected void didCreate() {
        fadeIn();

        _videoView = view.findViewById(R.id.gc_background_video);


        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView videoTextLabel = view.findViewById(R.id.videoTextLabel);
        videoTextLabel.setText(videoText);


        GCButton btn_unlimited = view.findViewById(R.id.btn_unlimited);
        GCButton btn_limited = view.findViewById(R.id.btn_limited);

        GCSubscriptions.PurchaseCallback purchaseCallback = new GCSubscriptions.PurchaseCallback() {
            @Override
            public void onSuccess() {
                // A completed purchase closes the gate and reports limitedplay after stamping the
                // last-popup time.
                close(true,()->onPurchaseLimitedPlay());
            }

            @Override
            public void onFailure(String message, String errorCode, String productId) {

            }

            @Override
            public void onStart() {

            }

            private void onPurchaseLimitedPlay()
            {
                // Unlike completeLimitedPlay, this path records only the last-popup time, not the
                // last limited-mode time.
                GCState.setLastPopup(new Date());
                fireCompletedCallback(Result.limitedplay);
            }
        };

        btn_unlimited.makeSubscriptionButton(name, "Unlimited", this, DranoZo.getSubscriptions(), true,purchaseCallback);
        btn_unlimited.startReflections(1000);

        btn_limited.setOnClickListener(v -> onLimitedClicked(v));
        TextView tv_info = view.findViewById(R.id.tv_info);

        GateSliderActivity.setLegalText(tv_info, this, Color.BLUE);

        // First sizing pass; onConfigurationChanged repeats it whenever orientation or screen size
        // changes.
        resize();

        view.findViewById(R.id.gc_choice_close_btn).setOnClickListener(v -> onCloseClicked(v));


        _videoView.setScaleType(TextureVideoView.ScaleType.CUSTOM);
        _videoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                // Guarded because preparation can finish after onDestroy has cleared the field.
                if( _videoView != null ) {
                    _videoView.setLooping(true);
                }
            }

            @Override
            public void onVideoEnd() {

            }
        });


        //video data source from assets, falling back to the configured background video
        try {
            // Prefers a bundled asset; if it cannot be opened, the IOException falls back to the
            // configured background video URL.
            _videoView.setDataSource(this.getAssets().openFd("OnboardingVideo.mp4"));
        } catch (IOException e) {
            _videoView.setDataSource(this, Uri.parse(GCConfig.C.dranozo.backgroundVideo));
        }


        _videoView.play();
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like the close button and reports Result.closed.
        close(true,()->completeClosedFromBack());
    }

    private void completeClosedFromBack()
    {
        fireCompletedCallback( Result.closed);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resize();
    }


    private void resize() {
        // Posted so the root view's width and height are read on a later UI-thread pass instead of
        // mid-create or mid-configuration change.
        view.post(() -> adjustWindowLayout());
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        _videoView.stop();
        _videoView = null;
    }


    @Override
    protected void onPause(){
        super.onPause();

        if( _videoView != null ) {
            _videoView.pause();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Posted rather than called directly; playVideo then checks that the view still exists.
        view.post(()->playVideo());
    }

    private void playVideo() {
        if( _videoView != null ){
            _videoView.play();
        }
    }


    //region Click handlers

    private void completeClosed()
    {
        fireCompletedCallback( Result.closed);
    }

    private void onCloseClicked(View view) {
        close(true,()->completeClosed());
    }

    private void onLimitedClicked(View view) {
        close(true,()->completeLimitedPlay());
    }
    //endregion

    private void completeLimitedPlay()
    {
        GCState.setLastLimitedMode(new Date());
        GCState.setLastPopup(new Date());
        fireCompletedCallback( Result.limitedplay);
    }
    /**
     * Tracks the close event even when no callback is set.
     */
    private void fireCompletedCallback( Result result) {
        DranoZo.events().track("Gate Closed","Subscription Referral Element",
                name, "Gate Name",name, "Gate Type", "choice");

        if( callback != null) {
            callback.completed(result);
        }

    }


    //region PORTRAIT FRAME
    // Fit the layout in a 400dp x 530dp frame
    // if can't fit in this frame, hide the video
    // Also, we want at least 20dp padding

    private void adjustWindowLayout() {
        // Worked example in dp on a 360 x 500 screen: width = min(400, 360 - 40) = 320, height =
        // min(530, 500 - 40) = 460.
        int padding = (int) Dimensions.convertDpToPx(this, 20);

        final ConstraintLayout root = view.findViewById(R.id.gc_window_root);

        ConstraintLayout.LayoutParams rootParams = new ConstraintLayout.LayoutParams(root.getLayoutParams());
        int maxWindowWidth = (int) Dimensions.convertDpToPx(this, 400);
        int maxRootWidth = view.getRootView().getWidth();
        rootParams.width = Math.min(maxWindowWidth, maxRootWidth - 2*padding);

        int maxWindowHeight = (int) Dimensions.convertDpToPx(this, 530);
        int maxRootHeight = view.getRootView().getHeight();
        rootParams.height = Math.min(maxWindowHeight, maxRootHeight - 2*padding);

        // 460 is below 480, so the video is hidden and the window drops to 300dp tall; nothing
        // here makes the video visible again on later resizes.
        if( rootParams.height < (int) Dimensions.convertDpToPx(this, 480) ){
            _videoView.setVisibility(View.GONE);
            rootParams.height = (int) Dimensions.convertDpToPx(this, 300);
        }

        // Constraining all four edges to the parent centres the sized window.
        rootParams.startToStart = view.getId();
        rootParams.endToEnd = view.getId();
        rootParams.topToTop = view.getId();
        rootParams.bottomToBottom = view.getId();

        root.setLayoutParams(rootParams);

    }
    //endregion
}
