/*
 * Backdates the app's files folder before setup, then checks the stored flag, a gate check and two
 * gate screens. Finally it clears the flag and restores it through the backend stub. Answers from
 * showGate are collected in a list in call order.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LegacyUpgradeTest {
    /**
     * Gate id that the legacy-upgrade flag unlocks in the checks below.
     */
    private static final String HEROES = "{dranozo:gate.heroes}";
    /**
     * Holds showGate answers in order: index 0 from HEROES, index 1 from the endless gate.
     */
    private final List<Boolean> results = new ArrayList<>();

    // A files folder older than DranoZo, or message 1015, unlocks the gates; the flag is kept under the environment's prefix
    @Test
    public void oldInstallOrBackendFlagLetsGatesPass() {
        Host.boot();
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // The folder is backdated before setup, so the time is already old when setup looks at the
        // install.
        assertTrue(app.getFilesDir().setLastModified(1500000000000L));
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        assertEquals("true", app.getSharedPreferences("dranozo", Context.MODE_PRIVATE).getString(Host.ENVIRONMENT + "legacyupgrade", ""));
        assertTrue(DranoZo.checkGate(HEROES));
        // An unlocked gate answers true at once and starts no screen.
        DranoZo.showGate(HEROES, results::add);
        assertEquals(List.of(true), results);
        assertNull(Host.startNext());

        // This gate still shows its slider screen despite the flag, and closing that screen
        // answers false.
        DranoZo.showGate("{dranozo:gate.endless}", results::add);
        Activity gate = Host.startNext();
        assertTrue(gate instanceof GateSliderActivity);
        gate.findViewById(R.id.gc_slider_close_btn).performClick();
        assertTrue(Host.await(() -> results.size() == 2, 3000));
        assertEquals(false, results.get(1));

        // Clearing the flag locks HEROES again, so only message 1015 can unlock it afterwards.
        GCState.setIsLegacyUpgrade(false);
        assertFalse(DranoZo.checkGate(HEROES));
        BackendStub.send(1015, 1);
        assertTrue(Host.await(() -> DranoZo.checkGate(HEROES), 5000));
    }
}
