/*
 * Bridges a page in a WebView to native actions: the page sends strings of the form
 * "method:callID:json" through the JavaScript interface method call, which parses them into a Call
 * carrying the owning activity, web view, browser and page. Handle looks the method name up in a
 * static table and runs the handler on the UI thread. Handlers answer, where they answer at all,
 * by evaluating window.hostCallback with the call's id and a JSON payload. A second Call
 * constructor builds the same request from a URL, taking the host as the method and the query
 * parameters as string arguments.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import dranozo.sdk.integrations.GCFirebaseMessagingService;
import dranozo.sdk.ui.browser.BrowserView;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;
import dranozo.sdk.ui.gatechoice.GateChoiceActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one activity, web view, browser and page, and copies all four into
 * every Call it creates so that handlers can reach them.
 */
public class GCJavascript {
    private static final Log log = new Log(GCJavascript.class.getSimpleName());

    private Activity activity;
    private WebView owner;
    private BrowserView browser;
    private BrowserView.Page page;

    public GCJavascript(Activity _activity, WebView _owner, BrowserView _browser, BrowserView.Page _page) {
        activity = _activity;
        owner = _owner;
        browser = _browser;
        page = _page;
    }

    public static class Call {
        private Activity activity;
        private WebView webview;
        private BrowserView browser;
        private BrowserView.Page page;

        private String callID;
        private String method;
        private JSONObject args;

        private String jsonString(String val) {
            return JSONObject.quote(val);
        }

        /**
         * The payload is wrapped in brackets, so the page always receives a one-element JSON array
         * inside a single-quoted script literal. Backslashes are doubled before quotes are
         * escaped, because the reverse order would double the backslash that escapes each quote.
         * Example: returnBoolean(true) with id 7 runs window.hostCallback("7",'[true]');
         */
        private void returnValue(String val) {
            String script = "window.hostCallback(\"" + this.callID + "\",'[" + val.replace("\\", "\\\\").replace("'", "\\'") + "]');";
            // Calls come in on the bridge's thread; the web view takes scripts on its own
            activity.runOnUiThread(() -> webview.evaluateJavascript(script, new ValueCallback<String>() {
                // The script's result is discarded.
                @Override
                public void onReceiveValue(String s) {
                }
            }));
        }

        /**
         * The default is used only when getString throws, so an empty string that was actually
         * sent comes back as empty and is not replaced by the default.
         */
        public String getStringArg(String key, String defaultValue) {
            try {
                return this.args.getString(key);
            } catch (JSONException e) {
                // missing or non-string argument: fall back to the default
            }
            return defaultValue;
        }

        public void returnBoolean(boolean val) {
            returnValue(val ? "true" : "false");
        }

        /**
         * Example: returnError("bad-json", "could not parse: x") sends
         * '[{"id":"bad-json","message":"could not parse: x"}]', with both fields quoted by
         * JSONObject.quote.
         */
        public void returnError(String id, String message) {
            returnValue("{\"id\":" + jsonString(id) + ",\"message\":" + jsonString(message) + "}");
        }

        public void returnString(String val) {
            returnValue(jsonString(val));
        }

        public Call(Activity _activity, WebView _webview, BrowserView _browser, BrowserView.Page _page, String callID, String method, JSONObject args) {
            this.activity = _activity;
            this.webview = _webview;
            this.browser = _browser;
            this.page = _page;
            this.callID = callID;
            this.method = method;
            this.args = args;
        }

        /**
         * Example: a URL with host share.url and query url=a&name=b gives method "share.url" and
         * args {"url":"a","name":"b"}, all as strings. The id is the text "null", so replies pass
         * "null" to hostCallback. A URL with no host gives a null method, which finds no entry in
         * the table.
         */
        public Call(Activity _activity, WebView _webview, BrowserView _browser, BrowserView.Page _page, String url) {
            this.activity = _activity;
            this.webview = _webview;
            this.browser = _browser;
            this.page = _page;

            this.callID = "null";
            Uri uri = Uri.parse(url);
            this.method = uri.getHost();
            this.args = new JSONObject();
            for (String key : uri.getQueryParameterNames()) {
                try {
                    args.put(key, uri.getQueryParameter(key));
                } catch (JSONException e) {
                    log.error("unable to set parameter:" + key, e);
                }
            }

        }
    }

    /**
     * Handlers may throw JSONException, which invokeHandler turns into an error reply.
     */
    public interface Method {
        void handle(Call call) throws JSONException;
    }

    /**
     * A single table shared by all instances, matched exactly against the name the page sends.
     * requestreview and openreviewpage both open the store page, and preload does nothing. A new
     * method needs both a handler and an entry here.
     */
    private static Map<String, Method> methods = new HashMap<String, Method>() {{
        put("uinavigation.pop", UiNavigation::popBrowser);
        put("session.tokens", Session::saveSessionTokens);
        put("subscription.upsell", Subscription::showUpsell);
        put("subscription.manage", Subscription::manageSubscription);
        put("appstore.preload", AppStore::preload);
        put("appstore.requestreview", AppStore::openPlayStore);
        put("appstore.openreviewpage", AppStore::openReviewPage);
        put("launch.game", GameLauncher::launchGame);
        put("feedback.email", Feedback::sendFeedback);
        put("push.isregistered", Push::isPushRegistered);
        put("push.register", Push::openNotificationSettings);
        put("eventlog.track", EventLog::trackEvent);
        put("share.url", Share::shareUrl);
    }};

    /**
     * Only JSONException is caught. The page then receives "unexpected-error" with the exception
     * text, and the call's arguments are logged.
     */
    private static void invokeHandler(Method method, Call call) {
        try {
            method.handle(call);
        } catch (JSONException e) {
            call.returnError("unexpected-error", e.toString());
            log.error("error during call " + call.method + " (#" + call.callID + ") with args: " + call.args.toString(), e);
        }
    }

    /**
     * An unknown method is answered at once, on the calling thread. A known one is queued on the
     * UI thread, so this returns before the handler runs. The web view's parent must be a
     * BrowserView.Page, or the cast throws.
     */
    public static void Handle(Call call) {
        Method method = methods.get(call.method);

        if (method == null) {
            call.returnError("unknown-method", "unknown method: " + call.method);
            log.error("Unknown method " + call.method + " (#" + call.callID + ") with args: " + call.args.toString());
        } else {
            log.info("Called " + call.method + " (#" + call.callID + ") with args: " + call.args.toString());
            ((BrowserView.Page) call.webview.getParent()).getActivity().runOnUiThread(() -> invokeHandler(method, call));
        }
    }

    /**
     * Runs on the WebView's bridge thread. The message needs at least two colons; otherwise the
     * split or the substring throws. Arguments are cut out by length rather than taken from split,
     * so colons inside the JSON survive. Example: "share.url:12:{...}" gives 9 + 2 + 2 = 13, which
     * is the index of the opening brace.
     */
    @JavascriptInterface
    public void call(String msg) {
        String[] split = msg.split(":");
        String method = split[0];
        String callID = split[1];
        String argjson = msg.substring(method.length() + callID.length() + 2);
        JSONObject jsonargs;
        // An empty argument text or the literal text "undefined" means no arguments.
        if (argjson.equals("") || argjson.equals("undefined")) {
            jsonargs = new JSONObject();
        } else {
            try {
                jsonargs = new JSONObject(argjson);
            } catch (JSONException e) {
                log.info("Error parsing " + argjson);
                (new Call(this.activity, this.owner, this.browser, this.page, callID, method, new JSONObject()))
                        .returnError("bad-json", "could not parse: " + argjson);
                return;
            }
        }
        Handle(new Call(this.activity, this.owner, this.browser, this.page, callID, method, jsonargs));
    }

    private static class UiNavigation {
        private static void popBrowser(Call call) {
            call.browser.pop();
        }
    }

    private static class Session {
        /**
         * A missing "tokens" argument throws JSONException, and the page receives
         * "unexpected-error".
         */
        private static void saveSessionTokens(Call call) throws JSONException {
            DranoZo.saveTokens(call.args.getString("tokens"), true);
        }
    }

    private static class Subscription {
        private static void reloadPage(Call call) {
            call.page.reload();
        }

        /**
         * Opens the Play subscriptions page for this app's package. Any failure is only logged,
         * and the page gets no reply.
         */
        private static void manageSubscription(Call call) {
            try {
                String appPackageName = call.activity.getPackageName();
                call.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?package=" + appPackageName)));
            } catch (Exception e) {
                log.error("could not manage subscriptions", e);
            }

        }

        /**
         * The completion callback reloads the page that made the call.
         */
        private static void showUpsell(Call call) {
            GateSliderActivity.Launch(call.activity, "homeupsell",
                    GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.Home,
                    () -> reloadPage(call));
        }

    }

    private static class AppStore {
        /**
         * Without an app that can open the store page, the user sees a toast instead. No reply is
         * sent either way.
         */
        private static void openPlayStore(Call call) {
            try {
                DranoZo.openGooglePlayPage(call.activity, call.activity.getPackageName());
            } catch (ActivityNotFoundException anfe) {
                log.info("NoPlayStore");
                Toast.makeText(call.activity, "No Play Store installed on device", Toast.LENGTH_SHORT).show();
            }
        }

        private static void openReviewPage(Call call) {
            openPlayStore(call);
        }

        private static void preload(Call call) {
            // Nothing to do here.
        }
    }

    private static class GameLauncher {

        /**
         * Does nothing in the main app. Otherwise it walks up the parent links of popover
         * activities and finishes each one without animation, then also finishes the first
         * non-popover activity it reaches. Example: popover B, whose parent is popover A, whose
         * parent is activity M, finishes B, then A, then M.
         */
        private static void closePopovers(Call call) {
            if (DranoZo.isMainApp()) {
                return;
            }
            Activity current = call.activity;
            while (current instanceof PopoverBrowserActivity) {
                Activity parent = ((PopoverBrowserActivity) current).parent;
                current.finish();
                current.overridePendingTransition(0, 0);
                current = parent;
            }
            current.finish();
            current.overridePendingTransition(0, 0);
        }

        /**
         * The page is answered before anything starts: true with a "Switched App" event when the
         * package has a launch intent, and false with an "App Store Launched" event and its store
         * page when it does not.
         */
        private static void launchPackage(Call call, String pkgid) {
            Intent launchIntent = call.activity.getPackageManager().getLaunchIntentForPackage(pkgid);
            if (launchIntent != null) {
                launchIntent.setPackage(null);
                // The intent is started from the base context rather than from an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                call.returnBoolean(true);
                DranoZo.events().track("Switched App", "App ID", pkgid, "App Bundle ID",
                        pkgid, "Origin", call.getStringArg("origin", "unknown"),
                        "Game", call.getStringArg("gamename", "unknown"));
                call.activity.getBaseContext().startActivity(launchIntent);
                closePopovers(call);
            } else {
                call.returnBoolean(false);
                DranoZo.events().track("App Store Launched", "App ID", pkgid, "App Bundle ID",
                        pkgid, "Origin", call.getStringArg("origin", "unknown"),
                        "Game", call.getStringArg("gamename", "unknown"));
                DranoZo.openGooglePlayPage(call.activity, pkgid);
            }
        }

        /**
         * Every result other than closed runs the launch.
         */
        private static void runUnlessClosed(Runnable launchHandler, GateChoiceActivity.Result result) {
            switch (result) {
                case closed:
                    // Gate was closed, nothing to launch.
                    break;
                default:
                    launchHandler.run();
                    break;
            }
        }

        /**
         * Without "googleplaypackage" the user sees a toast, and the page gets no reply. Asking to
         * launch this app itself only closes the popovers.
         */
        private static void launchGame(Call call) {
            final String pkgid = call.getStringArg("googleplaypackage", "");

            if (pkgid.equals("")) {
                log.info("NoPackageId");
                Toast.makeText(call.activity, "Missing Android Package ID", Toast.LENGTH_SHORT).show();
                return;
            }

            Runnable launchHandler = () -> launchPackage(call, pkgid);

            if (!pkgid.equals(call.activity.getPackageName())) {
                Date lastLimited = GCState.getLastLimitedMode();
                // Example: a limited-mode time 10 minutes ago gives 600000 ms, which is below
                // 1800000, so the game launches without the gate. A null time never counts as
                // limited mode.
                boolean isInLimitedMode = lastLimited != null && new Date().getTime() - lastLimited.getTime() < 1800000; // 30 minutes
                if (!GCState.isFullMember() && !isInLimitedMode) {
                    GateChoiceActivity.Launch(call.activity, "gate.playgame",
                            call.getStringArg("title", "How do you want to play?"),
                            call.getStringArg("videotext", "Tons of games with one subscription."),
                            (result) -> runUnlessClosed(launchHandler, result));
                } else {
                    launchHandler.run();
                }
            } else {
                closePopovers(call);
            }
        }

    }

    private static class Feedback {
        private static void sendFeedback(Call call) {
            DranoZo.openFeedbackEmail(call.activity);
        }
    }

    private static class Push {
        /**
         * Replies with the string "authorized" or "notauthorized".
         */
        private static void isPushRegistered(Call call) {
            call.returnString(GCFirebaseMessagingService.allNotificationsEnabled(call.activity) ? "authorized" : "notauthorized");
        }

        /**
         * Opens this app's notification settings and sends no reply. The package is passed both as
         * Settings.EXTRA_APP_PACKAGE and, together with the uid, under plain string keys.
         */
        private static void openNotificationSettings(Call call) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", call.activity.getPackageName());
            intent.putExtra("app_uid", call.activity.getApplicationInfo().uid);

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, call.activity.getPackageName());

            call.activity.startActivity(intent);
        }
    }

    private static class EventLog {
        /**
         * Calls without a non-empty "name" are dropped. Every other argument keeps its JSON value
         * type. Example: {"name":"Play","level":3} tracks "Play" with {level=3}.
         */
        private static void trackEvent(Call call) {
            final String name = call.getStringArg("name", "");
            if (name.equals("")) {
                return;
            }

            Map properties = new HashMap<>();
            Iterator<String> keys = call.args.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("name")) {
                    continue;
                }
                try {
                    properties.put(key, call.args.get(key));
                } catch (JSONException e) {
                    GCJavascript.log.error("unable to ready key: " + key, e);
                }
            }

            DranoZo.events().track(name, properties);
        }
    }

    private static class Share {
        /**
         * The url becomes the shared text and the name the subject, each only when non-empty. The
         * chooser opens even when both are missing, and no reply is sent.
         */
        private static void shareUrl(Call call) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            final String url = call.getStringArg("url", "");
            if (!url.equals("")) {
                intent.putExtra(Intent.EXTRA_TEXT, url);
            }
            final String name = call.getStringArg("name", "");
            if (!name.equals("")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, name);
            }
            call.activity.startActivity(Intent.createChooser(intent, "Share"));
        }
    }
}
