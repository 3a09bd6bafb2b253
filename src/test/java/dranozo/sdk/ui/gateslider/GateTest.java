/*
 * Follows the non-member gate from closed to passed. checkGate is false at first, and showGate
 * opens GateSliderActivity, whose swiped-to feature page names this game's benefit. Closing it
 * reports false. A second showGate followed by a completed subscription purchase makes the user a
 * member, records a receipt and opens onboarding. After skip and letsPlay, that gate reports true.
 * A third showGate answers true at once with no activity, and checkGate turns true.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private static final String HEROES = "{dranozo:gate.heroes}";
    private final List<Boolean> results = new ArrayList<>();

    // showGate's slider (feature page kept for a game with sub-benefits), close, purchase, member
    @Test
    public void gateOpensSliderAndPassesAfterPurchase() {
        Host.boot();
        BillingClient.setProducts(new SkuDetails("dranozo.sdk.subscription.monthly", "Monthly", "$4.99", "USD", "P1M", "P1W"));
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        assertFalse(DranoZo.checkGate(HEROES));
        DranoZo.showGate(HEROES, results::add);
        Activity gate = Host.startNext();
        assertTrue(gate instanceof GateSliderActivity);
        View scroll = gate.findViewById(R.id.gc_slider_scroll);
        // The feature page is kept as the scroll's second child, which the swipe brings into view.
        assertSame(gate.findViewById(R.id.gc_slider_1), ((android.view.ViewGroup) scroll).getChildAt(1));
        swipe(scroll);
        // Frames are paused only after the swipe, so the swipe's scrolling could still run frames.
        ShadowChoreographer.setPaused(true);
        assertEquals("All heroes unlocked", ((TextView) gate.findViewById(R.id.feature0)).getText().toString());
        gate.findViewById(R.id.gc_slider_close_btn).performClick();
        assertTrue(Host.await(() -> results.size() == 1, 3000));
        assertEquals(false, results.get(0));
        assertTrue(gate.isFinishing());

        DranoZo.showGate(HEROES, results::add);
        gate = Host.startNext();
        BillingClient.completeNextPurchase();
        gate.findViewById(R.id.subscriptionbutton).performClick();
        Activity[] setup = new Activity[1];
        // Polls for the activity and keeps it in an array because a lambda can only capture
        // effectively final locals.
        assertTrue(Host.await(() -> (setup[0] = Host.startNext()) != null, 10000));
        assertTrue(setup[0] instanceof OnboardingActivity);
        assertTrue(GCState.isFullMember());
        // The backend must hold a receipt pairing the current user with the monthly SKU.
        assertTrue(BackendStub.receipts().stream().anyMatch(r -> r.userId.equals(GCState.getUserID()) && r.sku.equals("dranozo.sdk.subscription.monthly")));
        Host.await(() -> false, 500);
        setup[0].findViewById(R.id.skip).performClick();
        assertTrue(Host.await(() -> setup[0].findViewById(R.id.letsPlay) != null, 3000));
        setup[0].findViewById(R.id.letsPlay).performClick();
        assertTrue(Host.await(() -> results.size() == 2, 3000));
        assertEquals(true, results.get(1));
        assertTrue(gate.isFinishing());

        DranoZo.showGate(HEROES, results::add);
        // The third answer, true, is already in the list when showGate returns.
        assertEquals(Arrays.asList(false, true, true), results);
        assertNull(Host.startNext());
        assertTrue(DranoZo.checkGate(HEROES));
    }

    /**
     * Drags from 90% to 10% of the view's width at y=10 over 1000 ms; for a width of 1000 that is
     * 900 to 100. It then idles so the scroll settles.
     */
    private static void swipe(View v) {
        long t = SystemClock.uptimeMillis();
        int w = v.getWidth();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, w * 0.1f, 10, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, w * 0.1f, 10, 0));
        Host.idle();
    }
}
