/*
 * Checks that setup signs in against the backend stub, stores the session and sends the launch
 * events with the expected fields.
 */
package dranozo.sdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranozo.example.Host;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Returns the first event with that name sent for the current user, or null if none has
     * arrived yet.
     */
    private static BackendStub.Event event(String name) {
        return BackendStub.events().stream().filter(e -> e.name.equals(name) && e.userId.equals(GCState.getUserID())).findFirst().orElse(null);
    }

    @Test
    public void setupStoresTheSessionAndTracksTheLaunch() {
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, () -> { });
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        assertTrue(GCState.hasSession());

        // The last recorded login is taken as the one made by this setup.
        BackendStub.Login login = BackendStub.logins().get(BackendStub.logins().size() - 1);
        assertEquals(GCState.getDeviceIdentifier(), login.deviceId);
        assertEquals(login.userId, GCState.getUserID());
        assertEquals(GCConfig.instance.dranozo.apiKey, login.apiKey);

        // The three launch events can arrive separately, so a single wait covers all of them.
        assertTrue(Host.await(() -> event("Game Launched") != null && event("First Launched") != null && event("Game Bardbarian Launched") != null, 30000));
        BackendStub.Event launched = event("Game Launched");
        assertEquals("Bardbarian", launched.fields.get("Game"));
        // A freshly signed-in user is not a full member.
        assertEquals(Boolean.FALSE, launched.fields.get("Is Full Member"));
        assertEquals(DranoZo.getSdkVersion(), launched.fields.get("SDK Version"));
        assertEquals(game.getPackageName(), GCState.getLastOpenedGame());
    }
}
