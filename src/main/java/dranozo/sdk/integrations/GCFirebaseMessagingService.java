/*
 * Handles push messaging: sets Firebase up from SDK config, tracks the registration token, shows
 * incoming messages as notifications and reports taps. setup loads state and config, creates a
 * notification channel and initializes the Firebase app, skipping the work when it has already
 * run. registerTokenListener calls setup and then fetches the token. Both that result and
 * onNewToken go through saveToken, which passes a changed token to the event log and Adjust.
 * onMessageReceived builds a launch intent carrying the push fields and logs "Push Received".
 * processActivityResumed later finds the "Push ID" extra and logs "Push Tapped" once per distinct
 * intent.
 */
package dranozo.sdk.integrations;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCException;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.utilities.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GCFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set at the start of setup's work, before config or Firebase setup succeeds. Later calls
     * return early only when this is true and FirebaseInstanceId.getInstance() returns non-null
     * without throwing.
     */
    private static boolean _initialized;
    private static final Log log = new Log("GCFirebaseMessaging");
    /**
     * Last registration token seen; while it is empty, logTokenIfPossible does nothing.
     */
    private static String token = "";
    /**
     * Channel ID used for the channel created in setup and for the notification builder.
     */
    private static String channelId = "DranoZo";
    /**
     * Keys of push intents already reported as tapped; entries are only ever added, never removed.
     */
    private static Map<String, Boolean> used = new HashMap<>();

    /**
     * On API 26+ returns false if the app's notifications are off or any channel has importance
     * NONE; with no channels, the app-level setting decides. Older versions check only the
     * app-level setting.
     */
    public static boolean allNotificationsEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) return false;
            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    /**
     * Writes key=value pairs with no separator between entries, in keySet order. Arrays are
     * expanded with Arrays.toString and nested Bundles recursively, and a null Bundle gives
     * "null". Example: a=1 and b=[1, 2] give "a=1b=[1, 2]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder("");
        if (null == bundle) {
            sb.append("null");
        } else {
            for (String key : bundle.keySet()) {
                sb.append(key).append('=');
                Object p = bundle.get(key);
                if (p instanceof int[]) {
                    sb.append(Arrays.toString((int[]) p));
                } else if (p instanceof byte[]) {
                    sb.append(Arrays.toString((byte[]) p));
                } else if (p instanceof boolean[]) {
                    sb.append(Arrays.toString((boolean[]) p));
                } else if (p instanceof short[]) {
                    sb.append(Arrays.toString((short[]) p));
                } else if (p instanceof long[]) {
                    sb.append(Arrays.toString((long[]) p));
                } else if (p instanceof float[]) {
                    sb.append(Arrays.toString((float[]) p));
                } else if (p instanceof double[]) {
                    sb.append(Arrays.toString((double[]) p));
                } else if (p instanceof String[]) {
                    sb.append(Arrays.toString((String[]) p));
                } else if (p instanceof CharSequence[]) {
                    sb.append(Arrays.toString((CharSequence[]) p));
                } else if (p instanceof Parcelable[]) {
                    sb.append(Arrays.toString((Parcelable[]) p));
                } else if (p instanceof Bundle) {
                    sb.append(bundleToString((Bundle) p));
                } else {
                    sb.append(p);
                }
            }
        }
        return sb.toString();
    }

    public static void logTokenIfPossible() {
        if (!token.equals("")) DranoZo.events().logPushToken(token);
    }

    /**
     * Only intents with a "Push ID" extra count. The dedupe key is the data URI's text (null gives
     * "null") followed by the rendered extras, so the same intent seen again on a later resume is
     * not reported twice. Returns the intent's data on the first sighting, which may itself be
     * null, and null otherwise.
     */
    public static Uri processActivityResumed(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("Push ID")) {
            String uniqueKey = "" + intent.getData() + bundleToString(bundle);
            if (!used.containsKey(uniqueKey)) {
                used.put(uniqueKey, true);

                Map<String, Object> props = new HashMap<>();
                // Every extra is copied unchanged into the event properties.
                for (String key : bundle.keySet()) {
                    props.put(key, bundle.get(key));
                }
                DranoZo.events().track("Push Tapped", props);

                return intent.getData();
            }
        }
        return null;
    }

    /**
     * setup runs first so Firebase is initialized before the instance ID is requested. The token
     * arrives asynchronously, and a failed request is only logged at debug level.
     */
    public static void registerTokenListener(Context context) {
        GCFirebaseMessagingService.setup(context);
        if (FirebaseInstanceId.getInstance() != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        log.debug("getInstanceId failed: " + task.getException());
                        return;
                    }
                    GCFirebaseMessagingService.saveToken(task.getResult().getToken(), "getToken");
                }
            });
        } else {
            log.error("FirebaseInstanceId.getInstance() is null !?!?");
        }
    }

    /**
     * An unchanged token is ignored, so the getToken result and onNewToken together report a given
     * token once. The event log is skipped while it is unavailable. Adjust receives the current
     * activity as context when there is one.
     */
    private static void saveToken(String newToken, String from) {
        if (!token.equals(newToken)) {
            token = newToken;
            log.info("GCM Registration Token from " + from + ": " + token);
            GCEventLog eventsLog = DranoZo.events();
            if (eventsLog != null) eventsLog.logPushToken(token);
            Activity activity = DranoZo.getActivity();
            if (activity != null) {
                Adjust.setPushToken(token, activity);
            } else {
                Adjust.setPushToken(token);
            }
        }
    }

    /**
     * An exception from the instance-ID check is logged and setup goes on as if uninitialized.
     */
    public static void setup(Context context) {
        try {
            if (_initialized && FirebaseInstanceId.getInstance() != null) {
                log.info("Firebase exist - assuming it's already initialized!");
                return;
            }
        } catch (Exception e) {
            log.info("Unable to get firebase instance id - assuming it's not initialized! (" + e + ")");
        }
        _initialized = true;
        try {
            log.info("GCState");
            // State and config load before Firebase because the Firebase options come from
            // GCConfig.C. A GCException from config ends setup with _initialized already true.
            GCState.setup(context);

            GCConfig config;
            try {
                GCConfig.setup(context);
            } catch (GCException e) {
                log.error("could not initialize firebase.", e);
                return;
            }
            config = GCConfig.C;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; creating one again with the same ID
            // does not add a duplicate.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            log.info("Setting up firebase for " + config.googleplay.services.projectId + ":" + config.googleplay.services.applicationId + "#" + config.googleplay.services.projectNumber);

            // Options come from the googleplay.services section of config, with projectNumber used
            // as the GCM sender ID.
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApiKey(config.googleplay.services.apiKey)
                    .setProjectId(config.googleplay.services.projectId)
                    .setApplicationId(config.googleplay.services.applicationId)
                    .setGcmSenderId(config.googleplay.services.projectNumber)
                    .build());

            log.info("Created instance");
        } catch (Exception e) {
            log.error("Failed to set up firebase messaging", e);
        }
    }

    /**
     * A notification payload supplies the title and body. Data-only messages use the Title and
     * Body data keys, which may be null.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String body;
        String title;
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        } else {
            body = data.get("Body");
            title = data.get("Title");
        }
        log.debug("onMessageReceived: " + message.getFrom() + ", body:" + body + ", title: " + title);
        GCEventLog eventsLog = DranoZo.events();
        // When the SDK event log is unavailable, one is built from the application so the receipt
        // is still tracked.
        if (eventsLog == null) eventsLog = new GCEventLog(getApplication(), null, null, null, false);
        String url = data.get("Url");
        // Pushes with a Url open in the DranoZo app when it is installed; otherwise in this app.
        Intent intent = null;
        if (!getPackageName().equals("dranozo.app") && url != null) {
            intent = getPackageManager().getLaunchIntentForPackage("dranozo.app");
        }
        // Falls back to this app's own launch intent when there is no Url, when this is already
        // that package, or when that package has no launch intent.
        if (intent == null) {
            intent = getApplication().getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // CLEAR_TOP clears activities above an existing instance of the launch activity instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These extras, the Push ID above all, are what processActivityResumed later detects and
        // reports as a tap.
        intent.putExtra("Campaign", data.get("Campaign"));
        intent.putExtra("Push ID", data.get("Push ID"));
        intent.putExtra("Title", title);
        intent.putExtra("Body", body);
        intent.putExtra("Url", url);
        // An empty Url stays as an extra but is not set as the intent's data.
        if (url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                intent.setData(uri);
            }
        }
        eventsLog.track("Push Received",
                "Campaign", data.get("Campaign"),
                "Push ID", data.get("Push ID"),
                "Title", title,
                "Body", body,
                "Url", url
        );
        // The large icon is the app's launcher icon. FLAG_ONE_SHOT lets the pending intent fire
        // once, and FLAG_UPDATE_CURRENT replaces the extras of a matching earlier pending intent
        // with this message's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplication().getApplicationInfo().icon))
                .setSmallIcon(R.drawable.logomono)
                .setColor(getResources().getColor(R.color.colorPrimaryLight))
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26+ the builder is put on the "DranoZo" channel, the same ID as channelId.
        // Creating it here also covers a process where setup has not run.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("DranoZo", "DranoZo Notifications", NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId("DranoZo");
        }
        // A fixed notification ID of 1 means each new push replaces the previous notification if
        // it is still shown.
        manager.notify(1, builder.build());
    }

    /**
     * Firebase calls this when the token changes; saveToken ignores a token equal to the stored
     * one.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        saveToken(newToken, "onNewToken");
    }
}
