/*
 * Enables tokens through backend message 1016, schedules the daily reward reminder and fires the
 * alarm by hand. It then checks the text and tap target of the notification that gets posted.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import dranozo.example.Host;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    // scheduleDailyRewardNotification sets an alarm whose broadcast makes the receiver post the reminder
    @Test
    public void dailyRewardReminderIsPosted() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher component is what the notification's tap intent must open.
        ComponentName launcher = Host.launcher();
        Host.boot();
        DranoZo.setup(Host.launch(Activity.class), null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        // One group sets Tokens to IconBased, after which tokens report as enabled.
        BackendStub.send(1016, 1, "Tokens", "v1", "IconBased");
        assertTrue(Host.await(() -> DranoZo.tokens.enabled, 10000));

        DranoZo.tokens.scheduleDailyRewardNotification();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm time is measured in elapsed realtime, so subtracting the current elapsed time
        // gives the delay.
        long due = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        // The delay must equal the seconds to the next recharge, in milliseconds, within 2 s.
        assertEquals(DranoZo.tokens.getSecondsToNextRecharge() * 1000L, due, 2000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted before the alarm fires.
        assertEquals(0, shadowOf(notifications).size());

        alarms.fireAlarm(alarm);
        // Runs queued work so the receiver handles the broadcast.
        Host.idle();
        // The notification id is the ordinal of the DailyTokens channel.
        Notification n = shadowOf(notifications).getNotification(GCBroadcastReceiver.NotificationChannelId.DailyTokens.ordinal());
        assertEquals("Your daily tokens are ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Claim your daily reward", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }
}
