/*
 * Drives GateChoiceActivity three times on a game set up with the SDK. The gate is answered first
 * with the limited button, then the close button, then back. Each result lands in one list in the
 * order it arrived. Only the limited answer writes the last-limited-mode date; the two closes
 * leave it unchanged.
 */
package dranozo.sdk.ui.gatechoice;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GateChoiceTest {
    /**
     * Results from all three launches in arrival order; open passes results::add as the callback
     * each time.
     */
    private final List<GateChoiceActivity.Result> results = new ArrayList<>();

    // Limited play records limited mode; the close button and back report closed
    @Test
    public void limitedPlayRecordsLimitedModeAndCloseReportsClosed() {
        Host.boot();
        ShadowChoreographer.setPaused(true);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        assertNull(GCState.getLastLimitedMode());

        open(game).findViewById(R.id.btn_limited).performClick();
        assertTrue(Host.await(() -> results.size() == 1, 3000));
        Date limited = GCState.getLastLimitedMode();
        // The date must be under 10 s old, so it was written by this click and is not left over
        // from setup.
        assertTrue(limited != null && System.currentTimeMillis() - limited.getTime() < 10000);

        open(game).findViewById(R.id.gc_choice_close_btn).performClick();
        assertTrue(Host.await(() -> results.size() == 2, 3000));
        open(game).onBackPressed();
        assertTrue(Host.await(() -> results.size() == 3, 3000));
        assertEquals(Arrays.asList(GateChoiceActivity.Result.limitedplay, GateChoiceActivity.Result.closed, GateChoiceActivity.Result.closed), results);
        // Neither close changed the stored date, which still equals the one set by limited play.
        assertEquals(limited, GCState.getLastLimitedMode());
    }

    /**
     * Launches a new choice screen and returns it; every answer finishes the previous one, so each
     * answer needs its own call.
     */
    private Activity open(Activity game) {
        GateChoiceActivity.Launch(game, "gate.playgame", "How do you want to play?", "Tons of games with one subscription.", results::add);
        Activity choice = Host.startNext();
        assertTrue(choice instanceof GateChoiceActivity);
        return choice;
    }
}
