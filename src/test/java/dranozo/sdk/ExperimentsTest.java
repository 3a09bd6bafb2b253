/*
 * Checks that experiment values sent by the backend reach both DranoZo.getExperiment and callbacks
 * registered with GCExperiments.waitFor, and that a local override takes precedence over them. The
 * test boots the host, sets up the SDK and waits for a user ID. It then drives the backend stub
 * with message 1016 and reads the values back.
 */
package dranozo.sdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dranozo.example.Host;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    @Test
    public void experimentsFromTheServerReachGetExperimentAndWaiters() {
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, () -> { });
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        List<String> values = new CopyOnWriteArrayList<>();
        // The callback is registered before any experiments arrive, so it must stay pending while
        // getExperiment still returns the default.
        GCExperiments.waitFor("Color", "red", values::add);
        assertEquals("red", DranoZo.getExperiment("Color", "red"));
        assertTrue(values.isEmpty());

        // The count is two, followed by two groups of three items; the value read back for each
        // name is the third item of its group, so Color becomes blue and Speed becomes fast.
        BackendStub.send(1016, 2, "Color", "v2", "blue", "Speed", "v1", "fast");
        assertTrue(Host.await(() -> values.size() == 1, 30000));
        assertEquals("blue", values.get(0));
        assertEquals("blue", DranoZo.getExperiment("Color", "red"));
        assertEquals("fast", DranoZo.getExperiment("Speed", "slow"));
        // Shape was never sent, so its default comes back.
        assertEquals("green", DranoZo.getExperiment("Shape", "green"));
        // Once a value is known, waitFor calls back at once, so values already holds both answers.
        GCExperiments.waitFor("Speed", "slow", values::add);
        assertEquals(List.of("blue", "fast"), values);

        // The override replaces only Color; Speed keeps the value from the server.
        GCState.setExperimentsOverride("{\"Color\":\"pink\"}");
        assertEquals("pink", DranoZo.getExperiment("Color", "red"));
        assertEquals("fast", DranoZo.getExperiment("Speed", "slow"));
    }
}
