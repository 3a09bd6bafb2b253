/*
 * Schedules a one-off local notification with AlarmManager and posts it when the alarm fires.
 * scheduleNotification packs the title, text and icon into an explicit broadcast to this receiver,
 * using the channel enum's ordinal as both the PendingIntent request code and the notification id.
 * clearNotification rebuilds a matching PendingIntent to cancel that alarm. onReceive runs when
 * the alarm fires and builds a high-priority notification that opens the app's launch activity.
 */
package dranozo.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

public class GCBroadcastReceiver extends BroadcastReceiver {
    public enum NotificationChannelId {
        DailyTokens,
    };

    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CHANNEL_ID = "abc";
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION_TEXT = "notification-text";
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_ICON = "notification-icon";

    public GCBroadcastReceiver() {
    }

    /**
     * delay is in milliseconds counted from elapsedRealtime, which keeps running during deep
     * sleep, and ELAPSED_REALTIME_WAKEUP wakes the device; e.g. 3600000 fires about one hour
     * later.
     */
    public static void scheduleNotification (Context context, NotificationChannelId channelId, String title, String text, int iconResourceId, int delay) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);
        notificationIntent.putExtra(NOTIFICATION_ID , channelId.ordinal());
        notificationIntent.putExtra(NOTIFICATION_TITLE , title);
        notificationIntent.putExtra(NOTIFICATION_TEXT , text);
        notificationIntent.putExtra(NOTIFICATION_ICON , iconResourceId);
        // The ordinal doubles as the request code, so each enum value gets its own PendingIntent
        // and alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, channelId.ordinal(), notificationIntent,  PendingIntent.FLAG_ONE_SHOT);
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public static void clearNotification(Context context, NotificationChannelId channelId) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);
        // PendingIntent matching ignores extras, so this extras-free intent with the same
        // component and request code matches the one scheduleNotification created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, channelId.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context = context.getApplicationContext();
        // Defaults to 0 if the extra is absent; posting again with the same id replaces the
        // earlier notification.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String text = intent.getStringExtra(NOTIFICATION_TEXT);

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification starts the app's launcher activity; FLAG_UPDATE_CURRENT
        // refreshes any existing PendingIntent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "GCChannel";
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // On API 26+ a notification must belong to a channel; creating a channel whose id already
        // exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "DranoZo Notifications Channel", importance);

            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }
        else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Falls back to the app's own icon when no icon extra was passed.
        builder.setSmallIcon(intent.getIntExtra(NOTIFICATION_ICON, context.getApplicationInfo().icon));
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }
}
