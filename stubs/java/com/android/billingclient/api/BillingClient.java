// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the 3.x API the
// SDK calls is not served (4.0.0+ lacks Purchase.getSku()) and there is no Play Store here.
// It answers unpaid: a purchase flow ends USER_CANCELED and nothing is owned, unless a test calls
// completeNextPurchase(). It knows only the products its caller gives to setProducts(); it invents
// none. Answers reach the listeners asynchronously on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface SkuType {
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // The store's side, shared by all clients: the subscription products on offer, the purchases
    // owned, and whether the next purchase flow is paid.
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNextPurchase = false;
    private static int orders = 0;

    // Test control: the subscription products on offer (replaces the earlier ones).
    public static synchronized void setProducts(SkuDetails... details) {
        products.clear();
        for (SkuDetails d : details) {
            products.put(d.getSku(), d);
        }
    }

    // Test control: the next purchase flow is paid; its purchase is owned from then on.
    public static synchronized void completeNextPurchase() {
        payNextPurchase = true;
    }

    // Test control: no products, nothing owned, purchases unpaid.
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        payNextPurchase = false;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build() checks nothing here, whereas the real 3.x builder throws
         * IllegalArgumentException when the context or the listener is missing or when
         * enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    /**
     * The connection always succeeds here. The real client binds to the Play Store service and can
     * report errors such as BILLING_UNAVAILABLE or a later disconnection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            main.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.SUBS.equals(params.type)) {
                for (String sku : params.skus) {
                    if (products.containsKey(sku)) {
                        found.add(products.get(sku));
                    }
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult flow;
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.getSku();
            Purchase already = ownedPurchase(sku);
            if (!ready) {
                flow = disconnected();
            } else if (!products.containsKey(sku)) {
                flow = result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku);
            } else if (already != null) {
                flow = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Product already owned");
                purchases.add(already);
            } else if (!payNextPurchase) {
                flow = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase");
                purchases = null;
            } else {
                ++orders;
                Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(),
                        String.format("GPA.0000-0000-0000-%05d", orders), false);
                owned.add(purchase);
                payNextPurchase = false;
                flow = result(BillingResponseCode.OK, "");
                purchases.add(purchase);
            }
        }
        BillingResult delivered = flow;
        List<Purchase> deliveredPurchases = purchases;
        main.post(() -> listener.onPurchasesUpdated(delivered, deliveredPurchases));
        // The flow itself starts unless the client or the product is missing.
        int code = flow.getResponseCode();
        return code == BillingResponseCode.SERVICE_DISCONNECTED || code == BillingResponseCode.ITEM_UNAVAILABLE ? flow : result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.SUBS.equals(skuType)) {
                list.addAll(owned);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = disconnected();
        if (ready) {
            synchronized (BillingClient.class) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
                for (int i = 0; i < owned.size(); i++) {
                    Purchase p = owned.get(i);
                    if (p.getPurchaseToken().equals(params.purchaseToken)) {
                        owned.set(i, new Purchase(p.getSku(), p.getPurchaseToken(), p.orderId, true));
                        answer = result(BillingResponseCode.OK, "");
                    }
                }
            }
        }
        BillingResult delivered = answer;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(delivered));
    }

    private static Purchase ownedPurchase(String sku) {
        for (Purchase p : owned) {
            if (p.getSku().equals(sku)) {
                return p;
            }
        }
        return null;
    }
}
