/*
 * Logs game events through DranoZo.logEvent and checks both what the backend stub receives and
 * what remains in the local event table. An event's row leaves the table once the backend has it.
 * With the backend stopped, the row stays until the backend is back.
 */
package dranozo.sdk.eventlog;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * Returns the fields of the first event with that name sent for the current user, or null.
     */
    private static Map<String, Object> received(String name) {
        return BackendStub.events().stream().filter(e -> e.name.equals(name) && e.userId.equals(GCState.getUserID())).map(e -> e.fields).findFirst().orElse(null);
    }

    /**
     * Counts the rows still in the event table under that name.
     */
    private static int stored(String name) {
        try (Cursor c = DranoZo.events().db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + GCEventLog.TABLE + " WHERE name = ?", new String[]{name})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void loggedEventsReachTheBackendAndLeaveTheDatabaseOnceAcknowledged() {
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, () -> { });
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        DranoZo.logEvent("Level Started", 3, 0, 0, "", "", "");
        DranoZo.logEvent("Level Completed", 0, 0, 0, "forest", "", "");
        DranoZo.logEvent("Mode Tapped", 0, 0, 0, "hard", "", "");
        DranoZo.logEvent("onboarding.complete", 0, 0, 0, "", "", "");
        DranoZo.logEvent("Boss Defeated", 7, 0, 0, "x", "", "");
        DranoZo.logEvent("Onboarding Step", -1, 0, 0, "", "", "");
        // These are the names as received: each gains a Game prefix, and onboarding.complete
        // arrives as Game Onboarding Completed.
        String[] names = {"Game Level Started", "Game Level Completed", "Game Mode Tapped", "Game Onboarding Completed", "Game Boss Defeated", "Game Onboarding Step"};
        assertTrue(Host.await(() -> Arrays.stream(names).allMatch(n -> received(n) != null && stored(n) == 0), 30000));
        // The number argument arrives in Level as a Long; for Level Completed, the text argument
        // forest fills Level instead.
        assertEquals(3L, received("Game Level Started").get("Level"));
        assertEquals("forest", received("Game Level Completed").get("Level"));
        assertEquals("hard", received("Game Mode Tapped").get("Game Mode"));
        // Boss Defeated is logged with 7 and x, yet it arrives with no fields.
        assertTrue(received("Game Boss Defeated").isEmpty());
        // A negative number is kept: -1 arrives as Step.
        assertEquals(-1L, received("Game Onboarding Step").get("Step"));

        BackendStub.stop();
        DranoZo.logEvent("Offline Event", 0, 0, 0, "", "", "");
        // The condition is never true, so this waits out 1 s with the backend down; the event must
        // still be in the table afterwards.
        Host.await(() -> false, 1000);
        assertEquals(1, stored("Game Offline Event"));
        BackendStub.start();
        // After the restart the stored event is sent and its row is removed.
        assertTrue(Host.await(() -> received("Game Offline Event") != null && stored("Game Offline Event") == 0, 30000));
    }
}
