// Stand-in for Google Play Billing Library 3.x (not served, no Play Store here): a product's
// details, made by whoever sets the stand-in's products (BillingClient.setProducts).
// Periods are ISO 8601 ("P1M"); freeTrialPeriod is "" when the product has no trial.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    public SkuDetails(String sku, String title, String price, String priceCurrencyCode, String subscriptionPeriod, String freeTrialPeriod) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
