/*
 * Delivers two pushes straight to the messaging service and follows each notification's tap intent
 * through the launcher activity. The first push's URL ends in /subscribe and must open the push
 * upsell gate exactly once. The second push's URL must open as a plain view intent.
 */
package dranozo.sdk.integrations;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    // A push posts a notification; its tap routes a /subscribe URL to the push upsell
    @Test
    public void pushNotificationTapOpensPushUpsell() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = Host.launcher();
        Host.boot();
        DranoZo.setup(Host.launch(Activity.class), null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        // Creates the service through Robolectric so that onMessageReceived can be called
        // directly.
        GCFirebaseMessagingService service = Robolectric.setupService(GCFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("game").addData("Campaign", "c1").addData("Push ID", "p1").addData("Title", "Sale")
                .addData("Body", "Half price").addData("Url", "https://hub.example/subscribe").build());
        // The push is posted under notification id 1, and the second push reads its notification
        // from the same id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent targets the launcher activity; routing happens only when an activity is
        // started with it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        // Setting up an activity with the tap intent must start the upsell gate and send both Gate
        // Opened and Push Tapped.
        ActivityController<Activity> resumed = Robolectric.buildActivity(Activity.class, tap).setup();
        assertTrue(Host.startNext() instanceof GateSliderActivity);
        assertTrue(Host.await(() -> BackendStub.events().stream().anyMatch(e -> e.name.equals("Gate Opened") && "pushupsell".equals(e.fields.get("Gate Name"))), 10000));
        assertTrue(BackendStub.events().stream().anyMatch(e -> e.name.equals("Push Tapped") && "p1".equals(e.fields.get("Push ID"))));

        // Pausing and resuming the same activity must not route the tap a second time.
        resumed.pause().resume();
        assertNull("a tap is routed once", Host.startNext());

        service.onMessageReceived(new RemoteMessage.Builder("game").addData("Campaign", "c1").addData("Push ID", "p2")
                .addData("Title", "News").addData("Body", "Read").addData("Url", "https://dranozo.test/news").build());
        // Launching with the second push's tap intent must start an ACTION_VIEW intent for that
        // push's URL.
        Host.launch(Activity.class, shadowOf(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1).contentIntent).getSavedIntent());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dranozo.test/news", view.getDataString());
    }
}
