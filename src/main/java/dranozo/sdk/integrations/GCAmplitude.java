/*
 * Sends the SDK's analytics to Amplitude and keeps Amplitude user properties in step with app
 * state. The constructor initializes the shared Amplitude instance with foreground tracking and
 * reads the app version and build from the package. It then calls onFocus once, counting a launch.
 * onFocus re-checks the user ID and pushes an Identify carrying SDK, build, config and app
 * details. track converts a property map to JSON, applies extra user-property updates for a fixed
 * set of event names, and then always logs the event.
 */
package dranozo.sdk.integrations;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.utilities.Connectivity;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCAmplitude {
    private static final Log log = new Log("GCAmplitude", false, true, true);
    /**
     * Last user ID sent to Amplitude and the time it was sent; userIdSent stays null until the
     * first send.
     */
    private String userId = "";
    private Date userIdSent = null;
    /**
     * Fallback values kept if the package lookup fails.
     */
    private String appVersion = "0.0.android";
    private String appBuild = "0.0.android";

    public GCAmplitude(Activity activity, boolean inSandbox) {
        log.info("Creating instance");
        // Sandbox and production builds initialize Amplitude with different API keys.
        String apiKey = inSandbox ? "YOUR_AMPLITUDE_SANDBOX_API_KEY" : "YOUR_AMPLITUDE_PRODUCTION_API_KEY";
        Amplitude.getInstance()
                .initialize(activity, apiKey)
                .enableForegroundTracking(activity.getApplication());
        try {
            // Reads versionName and the numeric versionCode of the app's own package; a
            // NameNotFoundException leaves the fallbacks in place.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appBuild = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Sends the initial user properties and counts this construction as a launch.
        onFocus(true);
        log.info("Created instance");
    }

    /**
     * Resends the ID when the state's value is not the same reference as the stored one (compared
     * with !=), or when the last send is over an hour old. Example: sent at 10:00, a call at 11:01
     * finds userIdSent before 10:01 and sends again; a call at 10:59 does not.
     */
    public void checkIfUserIDChanged() {
        String dranozoUserId = GCState.getUserID();
        Date now = new Date();
        // 3600 * 1000 ms is one hour.
        Date nowMinusHour = new Date(now.getTime() - 3600 * 1000);
        if (userId != dranozoUserId || (userIdSent != null && userIdSent.before(nowMinusHour))) {
            Amplitude.getInstance().setUserId(dranozoUserId);
            userId = dranozoUserId;
            userIdSent = now;
        }
    }

    /**
     * set overwrites a property on every call, setOnce keeps only the first value ever sent, and
     * add increments. First SDK Version, Internet, First Game and First Game Genre therefore keep
     * their earliest values.
     */
    public void onFocus(Boolean countLaunch) {
        checkIfUserIDChanged();
        String buildType = GCConfig.C.dranozo.mode;
        // An empty mode is reported as production.
        if ("".equals(buildType)) {
            buildType = "production";
        }
        Identify identify = new Identify().set("DranoZo SDK Version", DranoZo.getSdkVersion())
                .setOnce("DranoZo First SDK Version", DranoZo.getSdkVersion())
                .set("Build Type", buildType)
                .set("Platform", "Android")
                .set("Has Android", true)
                .set("Tokens", GCState.getTokenCount())
                .set("App Name", GCConfig.C.dranozo.name)
                .set("Gates Config", GCConfig.C.gatesconfig.getDescription())
                .setOnce("Internet", Connectivity.getInternetString(DranoZo.getActivity()))
                .set("App Version", appVersion)
                .set("App Build", appBuild);
        // Game properties and the launch counter apply only when this is not the main app.
        // countLaunch is unboxed below, so it must not be null.
        if (!DranoZo.isMainApp()) {
            identify = identify.setOnce("First Game", GCConfig.C.dranozo.name)
                    .setOnce("First Game Genre", GCConfig.C.dranozo.genres)
                    .set("Game Genre", GCConfig.C.dranozo.genres);
            if (countLaunch) {
                identify = identify.add("Game Launched Total", 1);
            }
        }
        Amplitude.getInstance().identify(identify);
    }

    /**
     * Null properties give an empty JSON object. Boolean, Integer and Long values are unboxed
     * before put, and all other values, Strings included, go in as they are. A JSONException stops
     * copying the remaining entries and is ignored.
     */
    public void track(String eventName, Map<String, Object> eventProperties) {
        JSONObject jsonObject = new JSONObject();
        if (eventProperties != null) {
            try {
                for (Map.Entry<String, Object> entry : eventProperties.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Boolean) {
                        jsonObject.put(key, ((Boolean) value).booleanValue());
                    } else if (value instanceof Integer) {
                        jsonObject.put(key, ((Integer) value).intValue());
                    } else if (value instanceof Long) {
                        jsonObject.put(key, ((Long) value).longValue());
                    } else if (value instanceof String) {
                        jsonObject.put(key, value);
                    } else {
                        jsonObject.put(key, value);
                    }
                }
            } catch (JSONException e) {
            }
        }

        // Special handling for certain events.
        try {
            // Some event names also update user properties before the event is logged. Email,
            // Subscription Offer Id and the Install fields are read from the copied properties. If
            // one is absent, getString throws a JSONException, which is logged and skips that
            // Identify.
            switch (eventName) {
                case "Tokens Claimed":
                case "Token Used":
                    // Refreshes the Tokens property from current state when tokens are claimed or
                    // used.
                    Amplitude.getInstance().identify(new Identify().set("Tokens", GCState.getTokenCount()));
                    break;
                case "Pro Feature Accessed":
                    // Each such event increments its counter property by one.
                    Amplitude.getInstance().identify(new Identify().add("Pro Feature Accessed", 1));
                    break;
                case "Push Received":
                    Amplitude.getInstance().identify(new Identify().add("Pushes Received", 1));
                    break;
                case "Push Tapped":
                    Amplitude.getInstance().identify(new Identify().add("Pushes Opened", 1));
                    break;
                case "Push Token Registered":
                    Amplitude.getInstance().identify(new Identify().set("Push Enabled", 1));
                    break;
                case "Onboarding Email Submitted":
                    Amplitude.getInstance().identify(new Identify().set("Email", jsonObject.getString("Email")));
                    break;
                case "Subscription Product Viewed":
                    Amplitude.getInstance().identify(new Identify().set("Subscription Offer Id", jsonObject.getString("Subscription Offer Id")));
                    break;
                // Expects all eight keys that GCAdjust.trackInstallAttribution supplies, each
                // non-null there.
                case "Install Attributed":
                    Amplitude.getInstance().identify(new Identify()
                            .set("Install Tracker Token", jsonObject.getString("Install Tracker Token"))
                            .set("Install Tracker Name", jsonObject.getString("Install Tracker Name"))
                            .set("Install Network", jsonObject.getString("Install Network"))
                            .set("Install Campaign", jsonObject.getString("Install Campaign"))
                            .set("Install Ad Group", jsonObject.getString("Install Ad Group"))
                            .set("Install Creative", jsonObject.getString("Install Creative"))
                            .set("Install Click Label", jsonObject.getString("Install Click Label"))
                            .set("Install Ad ID", jsonObject.getString("Install Ad ID"))
                    );
                    break;
            }
        } catch (JSONException e) {
            log.error("error", e);
        }

        // The event is logged even when the special handling above failed.
        Amplitude.getInstance().logEvent(eventName, jsonObject);
    }
}
