/*
 * Checks how showAd behaves across three calls in a row. The test boots the host, stubs one ad in
 * the backend, sets up the SDK on a plain activity and waits for the ad metadata to be saved.
 * Before requestReview, showAd completes at once and starts no activity. After it, showAd starts
 * AdViewActivity and completes only when the close button is clicked. A further call right after
 * completes at once again.
 */
package dranozo.sdk.ui.ads;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Running count of completion callbacks, shared by all three showAd calls, so each assertion
     * expects the total so far.
     */
    private int completed;

    // An ad from 1006 shown by showAd, completion on close, the 3-minute throttle
    @Test
    public void showAdShowsTheServersAdThenThrottles() {
        Host.boot();
        BackendStub.setAd("ad1", "html", 5, "https://ads.dranozo.test/ad1.html", "popup", "url", "https://dranozo.test/", "Title", "Text");
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        // The later showAd calls need this saved metadata; the 30000 ms bound turns a missing ad
        // into a failure rather than a hang.
        assertTrue(Host.await(() -> GCState.getSavedAdMetaData() != null, 30000));

        DranoZo.showAd("{dranozo:ad.level}", () -> completed++);
        assertEquals("no ad before the review was asked", 1, completed);
        assertNull(Host.startNext());

        DranoZo.requestReview();
        DranoZo.showAd("{dranozo:ad.level}", () -> completed++);
        Activity ad = Host.startNext();
        assertTrue(ad instanceof AdViewActivity);
        assertEquals(1, completed);
        ad.findViewById(R.id.gc_ad_close).performClick();
        // Completion is posted asynchronously after the close click, so it is polled for up to 10
        // s instead of asserted directly.
        assertTrue(Host.await(() -> completed == 2, 10000));
        assertTrue(ad.isFinishing());

        DranoZo.showAd("{dranozo:ad.level}", () -> completed++);
        assertEquals(3, completed);
        assertNull(Host.startNext());
    }
}
