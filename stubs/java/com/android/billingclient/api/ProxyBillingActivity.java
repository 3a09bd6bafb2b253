// Stand-in for Google Play Billing Library 3.x (not served, no Play Store here): the library's
// purchase screen, known to DranoZo only by type. The stand-in BillingClient never opens it.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
