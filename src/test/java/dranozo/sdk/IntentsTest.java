/*
 * Sets up the SDK in a launched activity and checks the intents started by share, the feedback
 * email, the already-bought dialog and the Play Store page. Each intent is read from the
 * application's started-activity queue in the order the calls were made.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import dranozo.example.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    // Share, feedback email, Play Store page, legacy-upgrade form: the intents they start
    @Test
    public void intentsStarted() throws Exception {
        Host.boot();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        // Without an image the share is plain text.
        DranoZo.share("Title", "Message", null);
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());
        // With an image URI the type becomes image/png and the URI is carried in EXTRA_STREAM.
        DranoZo.share("Title", "Message", "content://shots/1.png");
        share = shadowApp.getNextStartedActivity();
        assertEquals("image/png", share.getType());
        assertEquals(Uri.parse("content://shots/1.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        DranoZo.openFeedbackEmail(game);
        // The started intent carries the email intent in EXTRA_INTENT, so that intent is unwrapped
        // first.
        Intent email = shadowApp.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        Uri mail = email.getData();
        // Only the part before the query is compared here; the subject and body inside the query
        // are checked next.
        assertEquals("mailto:help@hub.example", mail.toString().substring(0, mail.toString().indexOf('?')));
        assertTrue(mail.toString().contains("subject=Bardbarian%20Feedback"));
        // The body is percent-encoded inside the URI, so it is decoded before looking for the user
        // ID.
        assertTrue(Uri.decode(mail.toString()).contains("User ID: " + GCState.getUserID()));

        DranoZo.openAlreadyBoughtDialog(game);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so the start triggered by the click is queued before it is read.
        Host.idle();
        assertEquals("https://dranozo.test/legacyupgrade?token=" + URLEncoder.encode(GCState.getAccessToken(), "ASCII"),
                shadowApp.getNextStartedActivity().getDataString());

        String page = "https://play.google.com/store/apps/details?id=dranozo.inferno";
        DranoZo.openGooglePlayPage(game, "dranozo.inferno");
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals(page, store.getDataString());
        // By default the store intent is pinned to the Play Store package.
        assertEquals("com.android.vending", store.getPackage());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the store URL, and checkActivities(true) makes starting an
        // intent that nothing resolves fail. The intent pinned to the Play Store package therefore
        // cannot start, and the page must go out with no package set.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowApp.checkActivities(true);
        DranoZo.openGooglePlayPage(game, "dranozo.inferno");
        store = shadowApp.getNextStartedActivity();
        assertEquals("without a Play Store, the browser", page, store.getDataString());
        assertNull(store.getPackage());
    }
}
