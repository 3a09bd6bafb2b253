/*
 * Shows a timed trial running out while the icon is small, with the gate held back until the icon
 * is large. Config message 1017 makes the gate timed, with a duration 3 s longer than the trial.
 * The game's textTime countdown passes 0:01–0:03, shows "Time's up!" and the trial expires, yet no
 * activity starts. Setting the icon large then opens GateSliderActivity with a hidden close
 * button, and back does not finish it.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TimedTrialTest {
    // The trial of gatesconfig 1017 counts down in gameplay, then the timed gate has no way out
    @Test
    public void trialCountsDownThenTimedGateOpens() {
        Host.boot();
        ShadowChoreographer.setPaused(true);
        GCState.keyPrefix = GCState.getEnvironment();
        GCState.setAppInitialized(true);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        // The icon is shown large and then set small, so the expiry below happens while it is
        // small.
        DranoZo.setIconSize(DranoZo.ICON_Large);
        DranoZo.setIconSize(DranoZo.ICON_Small);
        // For example, a trial duration of 30 gives 33, so after the wait below the timer shows a
        // few seconds at most.
        int seconds = GCState.getTimedTrialDuration() + 3;
        BackendStub.send(1017, "{\"type\":\"timed\",\"timedGateSeconds\":" + seconds + ",\"timerPosition\":\"top_right\"}");
        // Waits until the pushed config has replaced gatesconfig, so the countdown below runs
        // under it.
        assertTrue(Host.await(() -> GCConfig.C.gatesconfig.timedGateSeconds == seconds, 5000));
        // The pattern accepts 0:01, 0:02 and 0:03.
        assertTrue(Host.await(() -> timer(game).matches("0:0[1-3]"), 3000));
        assertTrue(Host.await(() -> timer(game).equals("Time's up!"), 6000));
        assertTrue(Host.await(GCState::isTimedTrialExpired, 3000));
        // 1.5 s with nothing started while the icon is small, even though the trial has expired.
        Host.await(() -> false, 1500);
        assertNull(Host.startNext());

        DranoZo.setIconSize(DranoZo.ICON_Large);
        Activity[] gate = new Activity[1];
        assertTrue(Host.await(() -> (gate[0] = Host.startNext()) != null, 3000));
        assertTrue(gate[0] instanceof GateSliderActivity);
        assertEquals(View.GONE, gate[0].findViewById(R.id.gc_slider_close_btn).getVisibility());
        gate[0].onBackPressed();
        Host.await(() -> false, 1000);
        assertFalse(gate[0].isFinishing());
    }

    /**
     * Returns "" until the timer view exists, so the polling checks keep waiting instead of
     * throwing.
     */
    private static String timer(Activity game) {
        TextView time = game.findViewById(R.id.textTime);
        return time == null ? "" : time.getText().toString();
    }
}
