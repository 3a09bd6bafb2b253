/*
 * Checks the daily upsell shown on resume. The game runs under an ActivityController so the test
 * can pause and resume it, and resume returns whatever activity that started. With a recent last
 * popup, nothing opens. With the last popup set 6 minutes back, a GateSliderActivity with the
 * game's upsell title opens. After it is closed, the next resume opens nothing.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpsellTest {
    // A resume opens the daily upsell once the last popup is 5 minutes old, and not again within 5 minutes
    @Test
    public void resumeOpensDailyUpsellAtMostEveryFiveMinutes() {
        Host.boot();
        ShadowChoreographer.setPaused(true);
        GCState.keyPrefix = GCState.getEnvironment();
        GCState.setAppInitialized(true);
        // A controller is used rather than Host.launch so that resume can pause and resume this
        // same activity.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        DranoZo.setup(game.get(), null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        assertNull(resume(game));
        // Six minutes ago is past the 5-minute limit, so the next resume qualifies.
        GCState.setLastPopup(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        Activity upsell = resume(game);
        assertTrue(upsell instanceof GateSliderActivity);
        assertEquals("Bardbarian is better with an unlimited", ((TextView) upsell.findViewById(R.id.top_title)).getText().toString());
        upsell.findViewById(R.id.gc_slider_close_btn).performClick();
        assertTrue(Host.await(upsell::isFinishing, 3000));

        // The upsell just closed is less than 5 minutes old, so this resume opens nothing.
        assertNull(resume(game));
    }

    /**
     * Pauses and resumes, always waits the full 3 s, then returns the next started activity, or
     * null if there is none.
     */
    private static Activity resume(ActivityController<Activity> game) {
        game.pause().resume();
        Host.await(() -> false, 3000);
        return Host.startNext();
    }
}
