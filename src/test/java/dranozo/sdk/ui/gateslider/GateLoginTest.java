/*
 * Checks development mode and login from the hard gate. With dev mode forced, showGate shows an
 * AlertDialog chooser, and choose clicks one item. Items 2 and 3 answer true and false without
 * starting anything, item 0 opens a closable slider, and item 1 opens a slider without a close
 * button. The test first makes the current user a member by purchase, links an email to that
 * account, then signs out to a fresh account. It then logs back in through the hard gate's login
 * button and the onboarding email and code screens. At the end the gate reports true exactly once
 * and finishes.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCApi;
import dranozo.sdk.GCState;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GateLoginTest {
    private static final String HEROES = "{dranozo:gate.heroes}";
    private static final String EMAIL = "member@example.com";
    /**
     * Gate answers from every choose call in order; the expected indices below count across the
     * whole test.
     */
    private final List<Boolean> results = new ArrayList<>();

    // Development mode's four answers, and a member's login from the hard gate, which closes it and completes once
    @Test
    public void developmentChooserAndLoginFromHardGate() {
        Host.boot();
        ShadowChoreographer.setPaused(true);
        GCState.keyPrefix = GCState.getEnvironment();
        GCState.setForceDevMode(true);
        SkuDetails monthly = new SkuDetails("dranozo.sdk.subscription.monthly", "Monthly", "$4.99", "USD", "P1M", "");
        BillingClient.setProducts(monthly);
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        assertNull(choose(2));
        assertNull(choose(3));
        Activity gate = choose(0);
        assertTrue(gate instanceof GateSliderActivity);
        gate.findViewById(R.id.gc_slider_close_btn).performClick();
        assertTrue(Host.await(() -> results.size() == 3, 3000));
        // Item 2 answered true, item 3 answered false, and closing the item-0 slider answered
        // false.
        assertEquals(Arrays.asList(true, false, false), results);

        String member = GCState.getUserID();
        BillingClient.completeNextPurchase();
        // The purchase succeeds because completeNextPurchase was armed just before; the callbacks
        // do nothing because the test polls isFullMember instead.
        DranoZo.getSubscriptions().buy(game, monthly, new GCSubscriptions.PurchaseCallback() {
            public void onStart() {}
            public void onFailure(String code, String reason, String details) {}
            public void onSuccess() {}
        }, "test");
        assertTrue(Host.await(GCState::isFullMember, 10000));
        boolean[] registered = new boolean[1];
        // Links EMAIL to the member's account, so the later email login returns to it.
        GCApi.emailLogin(EMAIL, false, ok -> registered[0] = true, err -> {});
        assertTrue(Host.await(() -> registered[0], 10000));
        BillingClient.reset();
        BackendStub.send(1002, "signed out");
        // After message 1002 the ID must be neither empty nor the member's, which means a
        // different account is now active.
        assertTrue(Host.await(() -> !List.of("", member).contains(GCState.getUserID()), 10000));
        assertFalse(GCState.isFullMember());

        gate = choose(1);
        assertEquals(View.GONE, gate.findViewById(R.id.gc_slider_close_btn).getVisibility());
        // The close button is hidden, and back does not end the gate either: its login button is
        // used next and it finishes only after login.
        gate.onBackPressed();
        gate.findViewById(R.id.gc_slider_login_button).performClick();
        Activity login = Host.startNext();
        assertTrue(login instanceof OnboardingActivity);
        // The condition is always false, so this only lets 500 ms pass before typing into the
        // onboarding screen.
        Host.await(() -> false, 500);
        ((TextView) login.findViewById(R.id.emailField)).setText(EMAIL);
        login.findViewById(R.id.emailEntered).performClick();
        assertTrue(Host.await(() -> BackendStub.lastCode(EMAIL) != null && login.findViewById(R.id.codeVal4) != null, 10000));
        String code = BackendStub.lastCode(EMAIL);
        int[] boxes = {R.id.codeVal1, R.id.codeVal2, R.id.codeVal3, R.id.codeVal4};
        // One digit per box, taken from the code the backend stub last issued for EMAIL; the code
        // is assumed to be four characters.
        for (int i = 0; i < 4; i++) {
            ((TextView) login.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        assertTrue(Host.await(() -> login.findViewById(R.id.letsPlay) != null, 10000));
        // Entering the right code switched back to the member's account, before letsPlay is even
        // clicked.
        assertEquals(member, GCState.getUserID());
        login.findViewById(R.id.letsPlay).performClick();
        assertTrue(Host.await(() -> results.size() == 4, 3000));
        assertTrue(results.get(3));
        assertTrue(gate.isFinishing());
        // An extra second gives any duplicate callback time to arrive; the size check then proves
        // the gate completed only once.
        Host.await(() -> false, 1000);
        assertEquals(4, results.size());
    }

    /**
     * which is the chooser's list position; returns the activity it started, or null when that
     * item answers without one.
     */
    private Activity choose(int which) {
        DranoZo.showGate(HEROES, results::add);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, which, which);
        return Host.startNext();
    }
}
