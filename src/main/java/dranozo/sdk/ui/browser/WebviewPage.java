package dranozo.sdk.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCJavascript;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.HashMap;

public class WebviewPage extends ConstraintLayout implements BrowserView.Page {
    private WebView webview;
    private Activity activity;
    public String url;
    /**
     * True once the current load has finished. It is false before the first load, during a retry
     * and during a stale reload.
     */
    private boolean loaded = false;
    private ProgressBar progress;
    private ConstraintLayout errorview;
    private static final Log log = new Log("WebviewPage", true, true, true);

    /**
     * Time of the last finished load, which onFocus uses to judge whether the page is stale.
     */
    private Date loadedTime = new Date();

    public WebviewPage(Context context) {
        super(context);
    }

    public WebviewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebviewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface Callback {
        void onClick(String url);
    }

    /**
     * Returns the page to its loading state before reloading: content hidden, error panel gone,
     * spinner shown. onPageFinished reverses this.
     */
    private static void retryLoad(WebviewPage view, View button) {
        view.loaded = false;
        view.webview.setAlpha(0f);
        view.webview.loadUrl(view.url, view.getHeaders());
        view.errorview.setVisibility(View.GONE);
        view.progress.setAlpha(1f);
    }

    private static void contactSupport(WebviewPage view, View button) {
        DranoZo.openFeedbackEmail(view.activity);
    }

    public static WebviewPage create(Activity activity, BrowserView browser, String url, Callback callback) {
        // The layout's root must be a WebviewPage holding the progress, error, retrybutton and
        // contactsupportbutton views looked up below.
        WebviewPage view = (WebviewPage) View.inflate(activity, R.layout.gc_webviewpage, null);
        int id = View.generateViewId();

        view.setBackgroundColor(Color.WHITE);

        view.activity = activity;
        view.url = url;

        view.webview = new WebView(activity.getApplicationContext());
        if (DranoZo.isDevelopmentMode()) {
            view.webview.setWebContentsDebuggingEnabled(true);
        }

        // The WebView stays invisible until onPageFinished fades it in, so only the spinner shows
        // while loading.
        view.webview.setAlpha(0);
        view.webview.setId(id);
        view.webview.getSettings().setUserAgentString(view.webview.getSettings().getUserAgentString() + "; GreenStarSDK.Android sdkversion" + DranoZo.getSdkVersion());
        view.webview.setWebViewClient(new WebViewClient());
        view.webview.getSettings().setBuiltInZoomControls(false);
        view.webview.getSettings().setSupportZoom(false);
        view.webview.getSettings().setUseWideViewPort(true);
        view.webview.getSettings().setJavaScriptEnabled(true);
        view.webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        view.webview.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        // Exposes a GCJavascript object to page scripts as window.androidhost.
        view.webview.addJavascriptInterface(new GCJavascript(activity, view.webview, browser, view), "androidhost");

        // the client's callbacks take a parameter named "view", so the page is reached through this name
        WebviewPage page = view;
        view.webview.setWebViewClient(new WebViewClient() {
            // Only main-frame failures show the error panel, so a failed image or script does not
            // cover the page. The log names the URL the page was created with, not the failing
            // request.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                log.debug("onReceivedError for url " + url);
                if (request.isForMainFrame())
                    this.showConnectionError();
            }

            // This older callback carries no frame information, so every error it reports shows
            // the panel.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.debug("onReceivedError for url " + failingUrl);
                this.showConnectionError();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (page.loaded && !page.url.equals(url)) {
                    if (url.startsWith("host://")) {
                        GCJavascript.Handle(new GCJavascript.Call(page.activity, page.webview, browser, page, url));
                    } else {
                        callback.onClick(url);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("onPageFinished for url " + url);

                // Replaces the colorPrimary background shown while loading with white.
                page.webview.setBackgroundColor(Color.WHITE);

                page.loaded = true;
                page.loadedTime = new Date();
                page.progress.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .start();

                page.webview.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();

                super.onPageFinished(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.debug("onPageStarted for url " + url);

                super.onPageStarted(view, url, favicon);
            }

            // Ignored once a load has finished, so an error after a successful load leaves the
            // page visible.
            private void showConnectionError() {
                if (!page.loaded) {
                    ((TextView) page.errorview.findViewById(R.id.title)).setText("Error");
                    ((TextView) page.errorview.findViewById(R.id.message)).setText("We cannot connect to the DranoZo server.\nPlease try again later.\n\nIf the problems persists, please contact support");

                    page.errorview.setVisibility(View.VISIBLE);
                    page.errorview.bringToFront();
                }
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        view.addView(view.webview, params);

        view.progress = view.findViewById(R.id.progress);
        view.progress.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.gameclubpurple), PorterDuff.Mode.SRC_IN);
        view.errorview = view.findViewById(R.id.error);
        view.errorview.setVisibility(View.GONE);

        View button = view.errorview.findViewById(R.id.retrybutton);
        button.setOnClickListener((View v) -> {
            retryLoad(view, v);
        });

        View contactSupportbutton = view.errorview.findViewById(R.id.contactsupportbutton);
        contactSupportbutton.setOnClickListener((View v) -> {
            contactSupport(view, v);
        });

        return view;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The SDK version and device id are always sent. A non-empty access token is sent alone;
     * otherwise the shared session token and API key are sent instead.
     */
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> result = new HashMap<String, String>();

        result.put("X-Sdk-Version", DranoZo.getSdkVersion());

        if (GCState.getAccessToken() != null && GCState.getAccessToken().length() > 0) {
            result.put("X-Access-Token", GCState.getAccessToken());
        } else {
            result.put("X-Shared-Session-Token", GCState.getSharedSessionToken());
            result.put("X-Api-Key", DranoZo.getApiKey());
        }

        result.put("X-Device-Id", GCState.getDeviceIdentifier());

        return result;
    }

    /**
     * Returns loaded, so a page still loading does not consume the press. When loaded, the press
     * is consumed at once and the decision comes later. With no window.onbackpressed the
     * expression yields false and the activity finishes; a handler returning anything but false
     * keeps it open.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean onBackPressed() {
        if (loaded) {
            webview.evaluateJavascript("typeof window['onbackpressed'] === 'function' ? window.onbackpressed() : false", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s.equals("false")) {
                        activity.finish();
                    }
                }
            });
        }

        return loaded;
    }

    /**
     * The first focus starts the load. Later focuses resume the WebView, then reload if more than
     * 15 whole minutes have passed since the last finished load, or else call the refresh hook.
     * Minutes are truncated: 959 s gives 15 and only refreshes, while 960 s gives 16 and reloads.
     */
    public void onFocus() {

        if (!loaded) {
            this.webview.loadUrl(this.url, this.getHeaders());
        } else {
            this.webview.onResume();

            long diffInSec = (new Date().getTime() - loadedTime.getTime()) / 1000;
            long diffInMin = diffInSec / 60;

            if (diffInMin > 15) {
                log.info("reloading " + this.url + " because enough time has passed.");
                loaded = false;
                loadedTime = new Date();

                progress.setVisibility(View.VISIBLE);
                errorview.setVisibility(View.GONE);
                webview.setAlpha(0f);
                progress.setAlpha(1f);

                this.webview.loadUrl(this.url, this.getHeaders());
            } else {
                refreshContent();
            }
        }
    }

    public void onLostFocus() {
        // Only a loaded WebView is paused; onFocus resumes it.
        if (loaded) {
            this.webview.onPause();
        }
    }

    /**
     * Calls window.refreshcontent if the page defines it and ignores the result; nothing happens
     * before the first load.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void refreshContent() {
        if (loaded) {
            // refresh content!

            log.info("Refresh content: " + this.url);

            webview.evaluateJavascript("if(typeof window['refreshcontent'] === 'function'){window.refreshcontent()}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    /**
     * Reloads the WebView's current page directly, without resetting loaded or showing the
     * spinner.
     */
    public void reload() {
        webview.reload();
    }
}
