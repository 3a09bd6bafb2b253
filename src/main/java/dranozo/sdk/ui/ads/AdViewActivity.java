/*
 * Shows one ad in a WebView inside the SDK's ad layout and reports back through Callback. Launch
 * starts the activity and hands it the ad and callback. didCreate sizes the window for popups,
 * loads the ad URL and wires the tap and close controls. A tap reports the action at once and
 * marks the result RESULT_OK without closing. Closing reports that result together with whether
 * the ad stayed up for its full duration.
 */
package dranozo.sdk.ui.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.utilities.Log;

public class AdViewActivity extends GCActivity {
    private static final Log log = new Log("AdView", false, true, true);

    public interface Callback {
        void onAdAction(GCAds.Ad ad);

        void onAdShown(int result, boolean finished);
    }

    private GCAds.Ad ad;
    private Callback callback;
    private long shownAt;
    private int result = Activity.RESULT_CANCELED;

    /**
     * didCreate dereferences ad and callback, so the initializer passed to GCActivity.launch must
     * have run before it.
     */
    public static void Launch(Activity activity, GCAds.Ad ad, Callback callback) {
        GCActivity.launch(activity, AdViewActivity.class, R.layout.gc_ad_view, (AdViewActivity adActivity) -> {
            adActivity.ad = ad;
            adActivity.callback = callback;
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void didCreate() {
        fadeIn();

        if (ad.presentation == GCAds.Ad.PresentationType.popup) {
            // a window inset by a tenth of the screen on each side; fullscreen keeps the whole shade
            final View window = view.findViewById(R.id.gc_window_root);
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) window.getLayoutParams();
            final Point size = getWindowSize();
            // On a 1080 by 1920 window this gives 108 px side margins and 192 px top and bottom
            // margins.
            params.leftMargin = params.rightMargin = size.x / 10;
            params.topMargin = params.bottomMargin = size.y / 10;
            window.setLayoutParams(params);
        }

        final WebView webView = view.findViewById(R.id.gc_ad_webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl(ad.url);

        view.findViewById(R.id.gc_ad_tap).setOnClickListener(v -> onAdClicked());
        view.findViewById(R.id.gc_ad_close).setOnClickListener(v -> onCloseClicked());

        shownAt = SystemClock.elapsedRealtime();
        log.info("Showing ad " + ad.id + " (" + ad.presentation + ")");
    }

    private void onAdClicked() {
        result = Activity.RESULT_OK;
        callback.onAdAction(ad);
    }

    private void onCloseClicked() {
        // elapsedRealtime is monotonic. With a duration of 5, closing after 4.9 s reports finished
        // false, and after 5 s reports true.
        final boolean finished = SystemClock.elapsedRealtime() - shownAt >= ad.duration * 1000L;
        close(true, () -> callback.onAdShown(result, finished));
    }
}
