/*
 * Forwards SDK events and the user ID to Facebook App Events. The constructor stores the package
 * name, enables app-event logging behavior, sets the user ID from state and creates the logger.
 * logEvent and trackUser log an error and return early when the Facebook SDK is not initialized.
 */
package dranozo.sdk.integrations;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import dranozo.sdk.GCState;
import dranozo.sdk.utilities.Log;

import java.util.Map;

public class GCFacebook {

    /**
     * Static, so each new instance replaces the logger and package name used by all instances.
     */
    private static AppEventsLogger logger;
    private static String bundleId;
    private static final Log log = new Log("GCFacebook");

    public GCFacebook(Activity activity) {
        log.info("Creating instance");
        bundleId = activity.getPackageName();
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Runs before the logger exists; trackUser uses the static AppEventsLogger.setUserID, not
        // the logger.
        trackUser(GCState.getUserID());
        logger = AppEventsLogger.newLogger(activity.getApplicationContext());
        log.info("Created instance");
    }

    public void logEvent(String name, Map<String, Object> properties) {
        if (!FacebookSdk.isInitialized()) {
            log.error("FaceBook SDK not initialized - unable to log event:" + name);
            return;
        }
        Bundle eventProperties = new Bundle();
        // Every event carries the package name under bundleid.
        if (bundleId != null) {
            eventProperties.putString("bundleid", bundleId);
        }
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String propName = entry.getKey();
                Object propValue = entry.getValue();
                // Null values are skipped. Booleans become 1 or 0, Integer and Long keep their
                // numeric type, and anything else is sent as its toString.
                if (propValue != null) {
                    if (propValue instanceof Boolean) {
                        eventProperties.putInt(propName, (Boolean) propValue ? 1 : 0);
                    } else if (propValue instanceof Integer) {
                        eventProperties.putInt(propName, (int) propValue);
                    } else if (propValue instanceof Long) {
                        eventProperties.putLong(propName, (long) propValue);
                    } else {
                        eventProperties.putString(propName, propValue.toString());
                    }
                }
            }
        }
        // Dots become spaces and a prefix is added; e.g. "payment.purchased" is logged as "DranoZo
        // payment purchased".
        logger.logEvent(String.format("DranoZo %s", name.replace('.', ' ')), eventProperties);
    }

    public void trackUser(String userId) {
        if (!FacebookSdk.isInitialized()) {
            log.error("FaceBook SDK not initialized - unable to set user Id:" + userId);
            return;
        }
        AppEventsLogger.setUserID(userId);
    }
}
