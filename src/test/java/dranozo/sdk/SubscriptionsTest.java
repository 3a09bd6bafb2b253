/*
 * Fakes the billing client's products, then checks the product list, the choice of product by
 * trial history, a cancelled purchase and a paid purchase. Finally it checks that an owned
 * purchase is re-sent after the user changes. Callbacks write into the test's fields, which the
 * waits poll.
 */
package dranozo.sdk;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import dranozo.example.Host;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Set by the products callback; stays null until it arrives.
     */
    private HashMap<String, SkuDetails> products;
    /**
     * Outcome of a purchase: the failure code, or paid; reset to null before each buy.
     */
    private String result;

    // Products from billing; an unpaid purchase fails; restore on resume re-sends an owned purchase
    @Test
    public void productsPurchaseAndRestore() {
        String m = "dranozo.sdk.subscription.monthly", y = "dranozo.sdk.subscription.yearly";
        // Monthly carries a trial period and yearly carries none.
        SkuDetails monthly = new SkuDetails(m, "Monthly", "$4.99", "USD", "P1M", "P7D");
        SkuDetails yearly = new SkuDetails(y, "Yearly", "$29.99", "USD", "P1Y", "");
        BillingClient.setProducts(monthly, yearly);
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        GCSubscriptions subscriptions = DranoZo.getSubscriptions();

        subscriptions.getProducts(new GCSubscriptions.ProductsCallback() {
            public void onProducts(HashMap<String, SkuDetails> p) { products = p; }
            public void onError(String code, String reason, String details) { fail(code); }
        });
        assertTrue(Host.await(() -> products != null, 10000));
        assertEquals(Set.of(m, y), products.keySet());
        // For a user who has never had a trial, the product that offers one is picked.
        assertSame("a trial for who had none", monthly, subscriptions.pickProduct(products));
        GCState.setHadTrial(true);
        assertSame(yearly, subscriptions.pickProduct(products));

        GCSubscriptions.PurchaseCallback callback = new GCSubscriptions.PurchaseCallback() {
            public void onStart() { }
            public void onFailure(String code, String reason, String details) { result = code; }
            public void onSuccess() { result = "paid"; }
        };
        // Without completeNextPurchase this buy ends as USER_CANCELED, and no receipt reaches the
        // backend.
        subscriptions.buy(game, monthly, callback, "test");
        assertTrue(Host.await(() -> result != null, 10000));
        assertEquals("USER_CANCELED", result);
        assertFalse(GCState.isFullMember());
        assertTrue(BackendStub.receipts().isEmpty());

        result = null;
        BillingClient.completeNextPurchase();
        subscriptions.buy(game, monthly, callback, "test");
        assertTrue(Host.await(() -> result != null, 10000));
        assertEquals("paid", result);
        assertTrue(GCState.isFullMember());
        String buyer = GCState.getUserID();

        // After message 1002 the SDK gets a new user ID, and that user is not a full member.
        BackendStub.send(1002, "signed out");
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty() && !GCState.getUserID().equals(buyer), 30000));
        assertFalse(GCState.isFullMember());
        // Launching an activity triggers the restore: a second receipt with the same purchase
        // token and SKU goes up for the new user, who becomes a full member.
        Host.launch(Activity.class);
        assertTrue(Host.await(() -> BackendStub.receipts().size() == 2 && GCState.isFullMember(), 10000));
        List<BackendStub.Receipt> receipts = BackendStub.receipts();
        assertEquals(receipts.get(0).purchaseToken, receipts.get(1).purchaseToken);
        assertEquals(m, receipts.get(1).sku);
        assertEquals(GCState.getUserID(), receipts.get(1).userId);
    }
}
