/*
 * Checks the SDK's icon window on a game activity. The large icon is drawn opaque at x=0 and shows
 * the trial notice first. Queued award messages (1014) are shown one at a time, each for its own
 * time, and a tap moves to the next. While the icon is small it is transparent, queued awards stay
 * hidden, and tapping it starts nothing. Once the icon is large again the queued award appears,
 * and a tap starts AppActivity. The started helper drains the queue of started activities; showing
 * matches the header title with the notification visible.
 */
package dranozo.sdk.ui.icon;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconWindowTest {
    /**
     * Drains every started intent queued so far, so each call sees only the activities started
     * since the previous one.
     */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            names.add(i.getComponent().getClassName());
        return names;
    }

    /**
     * The header is null until the icon window exists; the title must match exactly and the
     * notification must be VISIBLE.
     */
    private static boolean showing(Activity game, String title) {
        TextView header = game.findViewById(R.id.textHeader);
        return header != null && title.contentEquals(header.getText()) && game.findViewById(R.id.notification).getVisibility() == View.VISIBLE;
    }

    @Test
    public void largeIconShowsAwardsAndOpensTheHub() {
        Host.boot();
        GCState.keyPrefix = Host.ENVIRONMENT;
        GCState.setAppInitialized(true);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, () -> { });
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        DranoZo.setIconSize(DranoZo.ICON_Large);
        assertTrue(Host.await(() -> game.findViewById(R.id.gc_icon_main_btn) != null, 10000));
        View icon = game.findViewById(R.id.gc_icon_main_btn);
        assertEquals(1f, icon.getAlpha(), 0);
        assertEquals(0f, icon.getX(), 0);

        assertTrue(Host.await(() -> showing(game, "You can play this game for 30 minutes before starting a trial."), 10000));
        // Two awards are queued behind the trial notice; each message carries an ID, a title, a
        // text, a destination and an empty byte array.
        BackendStub.send(1014, "a1", "Trophy", "You won", "dest", new byte[0]);
        BackendStub.send(1014, "a3", "Medal", "", "dest", new byte[0]);
        Host.await(() -> false, 1500);
        // The trial notice is still up after 1.5 s, so Trophy waits until the notice is tapped
        // away.
        assertFalse(showing(game, "Trophy"));
        game.findViewById(R.id.notification).performClick();
        assertTrue(Host.await(() -> showing(game, "Trophy"), 10000));
        // Trophy tapped away early: the Medal after it keeps its own five seconds
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        game.findViewById(R.id.notification).performClick();
        assertTrue(Host.await(() -> showing(game, "Medal"), 10000));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(showing(game, "Medal"));
        // Trophy was tapped away after 3 s and Medal was still up 3 s later; after 7 more seconds,
        // 10 in all, the notification is hidden.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.notification).getVisibility());

        DranoZo.setIconSize(DranoZo.ICON_Small);
        BackendStub.send(1014, "a2", "Badge", "", "dest", new byte[0]);
        Host.await(() -> false, 1500);
        // Small means fully transparent: the Badge stays queued and the tap below starts no
        // activity.
        assertEquals(0f, icon.getAlpha(), 0);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.notification).getVisibility());
        icon.performClick();
        assertTrue(started().isEmpty());

        DranoZo.setIconSize(DranoZo.ICON_Large);
        assertTrue(Host.await(() -> showing(game, "Badge"), 10000));
        icon.performClick();
        // Only AppActivity was started by the tap on the large icon.
        assertEquals(List.of(AppActivity.class.getName()), started());
    }
}
