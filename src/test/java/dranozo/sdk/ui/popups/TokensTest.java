/*
 * Exercises the token gate with the Tokens experiment switched on through a 1016 frame, using a
 * plain Activity as the game. The first gate finds no tokens and its OK button reports false. The
 * daily reward popup then grants 2 tokens, and the gate's use button spends one, leaving 1 token
 * and 300 seconds. Amplitude's local tables are checked after that, and a final gate passes at
 * once without opening any activity. Each gate callback writes the shared passed field, which is
 * cleared before every showGate.
 */
package dranozo.sdk.ui.popups;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TokensTest {
    /**
     * Null means the gate callback has not run yet; otherwise it holds the gate's verdict.
     */
    private Boolean passed;

    // With the Tokens experiment on, the daily reward, the token gate spending a token, the empty popup
    @Test
    public void tokenGateRewardAndEmptyPopup() {
        Host.boot();
        GCState.keyPrefix = GCState.getEnvironment();
        GCState.setAppInitialized(true);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        BackendStub.send(1016, 1, "Tokens", "v1", "IconBased");
        assertTrue(Host.await(() -> DranoZo.tokens.enabled, 10000));
        DranoZo.setIconSize(DranoZo.ICON_Large);

        Activity empty = gate();
        // The callback does not fire while the empty-token popup is still open.
        assertNull(passed);
        empty.findViewById(R.id.popup_ok).performClick();
        assertTrue(Host.await(() -> passed != null, 10000));
        assertFalse(passed);

        // After the empty popup closes, the next UI shown is expected to be the daily reward
        // popup.
        assertTrue(Host.await(() -> DranoZo.hasUiVisible(), 10000));
        Activity reward = Host.startNext();
        assertEquals(game.getString(R.string.popup_token_award_daily), ((TextView) reward.findViewById(R.id.popup_title)).getText().toString());
        reward.findViewById(R.id.popup_claim).performClick();
        // The count is checked right after the click, so claiming must update it synchronously.
        assertEquals(2, GCState.getTokenCount());
        assertTrue(Host.await(() -> !DranoZo.hasUiVisible(), 10000));

        gate().findViewById(R.id.popup_use).performClick();
        assertTrue(Host.await(() -> passed != null, 10000));
        assertTrue(passed);
        assertEquals(1, GCState.getTokenCount());
        // Spending a token also starts a 300-second window, which the last gate call relies on.
        assertEquals(300, GCState.getTokenSecondsLeft());
        // Amplitude's "Tokens" user property is the count now, not the count added to the one it had
        assertTrue(Host.await(() -> amplitude("events").contains("\"Token Used\""), 10000));
        assertFalse(amplitude("identifys").contains("\"$add\":{\"Tokens\""));

        // While that window runs, showGate must call back true before it returns, and it must
        // start no activity either immediately or once the UI settles.
        passed = null;
        DranoZo.showGate("{dranozo:gate.heroes}", p -> passed = p);
        assertEquals(Boolean.TRUE, passed);
        assertNull(Host.startNext());
        assertTrue(Host.await(() -> !DranoZo.hasUiVisible(), 10000));
        assertNull(Host.startNext());
    }

    /**
     * Joins the event column of every row in the given table of the Amplitude SDK's read-only
     * database. The table name is spliced into the SQL, so only the fixed names used here are
     * passed. Try-with-resources closes both the cursor and the database.
     */
    private static String amplitude(String table) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api").getPath();
        StringBuilder rows = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT event FROM " + table, null)) {
            while (c.moveToNext())
                rows.append(c.getString(0));
        }
        return rows.toString();
    }

    /**
     * Resets passed and opens the gate, then requires the started activity to be a PopupActivity;
     * the caller taps one of its buttons.
     */
    private Activity gate() {
        passed = null;
        DranoZo.showGate("{dranozo:gate.heroes}", p -> passed = p);
        Activity popup = Host.startNext();
        assertTrue(popup instanceof PopupActivity);
        return popup;
    }
}
