/*
 * Wraps Google Play Billing for subscriptions: it connects a BillingClient on demand, caches
 * subscription SKU details built from the configured product IDs, launches the purchase flow and
 * forwards purchased receipts to the backend through GCConnection.sendReceipt. Work that needs a
 * connection goes through getConnectedClient, which queues ClientReadyCallbacks under syncLock
 * until connect reports success or runs out of retries. One purchase at a time is tracked in
 * currentPurchase, currentPurchaseArgs and buyActivity: buy ends any earlier one as ABORTED, and
 * onPurchasesUpdated or onBackendResponse later end it with success or failure. Each purchased
 * receipt is acknowledged once the backend answers, whatever the answer.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused") // User visible API
public class GCSubscriptions implements PurchasesUpdatedListener
{
	@SuppressWarnings("FieldCanBeLocal")
	private final GCConnection dranozoConnection;
	private BillingClient billingClient;
	private Activity buyActivity;
	/**
	 * Null means no connection attempt is in flight; a list means connect is running and these
	 * callbacks wait for its outcome. Guarded by syncLock.
	 */
	private ArrayList<ClientReadyCallback> awaitingClient = null;
	/**
	 * SKU id to details cache; stays null until a SKU query succeeds, so a failed query is retried
	 * on the next getProducts call.
	 */
	private HashMap<String, SkuDetails> products = null;
	private String packageName;
	private PurchaseCallback currentPurchase = null;
	/**
	 * Flat key/value analytics pairs for the purchase in currentPurchase, reused in its failure
	 * event and in the "Subscription Purchased" event.
	 */
	private ArrayList<Object> currentPurchaseArgs;
	/**
	 * Static, so one lock is shared by every instance of this class.
	 */
	private final static Object syncLock = new Object();

	/**
	 * Building the client starts no connection; the prefetch below does, through
	 * getConnectedClient, and fills the products cache when it succeeds.
	 */
	public GCSubscriptions(Context con, GCConnection gcs)
	{
		packageName = con.getPackageName();
		dranozoConnection = gcs;

		// Create a billing client for In App Purchasing
		billingClient = BillingClient.newBuilder(con).enablePendingPurchases().setListener(this).build();

		// Silently and asynchronously prefetch the products list
		getProducts(new ProductsCallback() {
			@Override
			public void onProducts(HashMap<String, SkuDetails> products) { /* noop */ }
			@Override
			public void onError(String code, String reason, String details) { /* noop */ }
		});
	}

	/**
	 * Each failed setup calls connect again with trys - 1, so connect(3) makes at most four
	 * attempts. Success or final failure hands the result to every queued callback and resets
	 * awaitingClient to null, so the next request starts a fresh attempt.
	 */
	private void connect(final int trys)
	{
		log.debug("connecting to billing service with " + trys + " retries left.");
		// Tries to connect to Google Play
		billingClient.startConnection(new BillingClientStateListener() {
			public void onBillingServiceDisconnected() {}
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					log.debug("ready: " + billingClient.isReady());
					// The billing client is ready. You can query purchases.
					log.debug("subscriptions supported: " + isSubscriptionsSupported());
					// Purchases are queried here only for the log line.
					log.debug("purchased =" + billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
					// Queued callbacks run while the lock is held.
					synchronized (syncLock)
					{
						if (awaitingClient != null)
						{
							for (ClientReadyCallback cb : awaitingClient)
							{
								cb.onClientReady(billingClient);
							}
						}
						awaitingClient = null;
					}
				} else {
					if (trys > 0) { connect(trys - 1); }
					else
					{
						synchronized (syncLock)
						{
							if (awaitingClient != null)
							{
								for (ClientReadyCallback cb : awaitingClient)
								{
									cb.onError(getErrorCode(billingResult), billingResult.getDebugMessage(), "Could not connect to Google Play");
								}
							}
							awaitingClient = null;
						}
					}
				}
			}
		});
	}

	// Multi-threaded safe getClient() : This fires onClientReady() immediately if it has an open
	// ready connection.
	private void getConnectedClient(ClientReadyCallback callback)
	{
		// Because the setup result also synchronizes on syncLock, a result delivered on another
		// thread waits until the queue exists and this callback is in it.
		if (! billingClient.isReady() || ! billingClient.isReady())
		{
			synchronized (syncLock)
			{
				// Start connecting and create the queue of waiting callbacks on the first request.
				if (awaitingClient == null)
				{
					connect(3);
					awaitingClient = new ArrayList<>();
				}
				if (callback != null)
				{
					awaitingClient.add(callback);
				}
			}
		}
		else
		{
			// With a ready client the callback runs at once on the caller's thread, without taking
			// the lock.
			callback.onClientReady(billingClient);
		}
	}

	/**
	 * buy calls onStart; onSuccess or onFailure comes later, from
	 * callAndClearCurrentPurchaseCallback.
	 */
	public interface PurchaseCallback
	{
		// Called just before the purchase UI is shown. (May not be on the UI thread)
		public void onStart();

		// Called when the purchase fails or is aborted
		public void onFailure(String code, String reason, String details);

		// Called when the purchase is successful
		public void onSuccess();
	}

	/**
	 * Internal handle for work deferred until the client connects; onError gets a code from
	 * getErrorCode and the client's debug message.
	 */
	private interface ClientReadyCallback
	{
		public void onClientReady(BillingClient client);
		public void onError(String code, String reason, String details);
	}

	public interface ProductsCallback
	{
		public void onProducts(HashMap<String, SkuDetails> products);
		public void onError(String code, String reason, String details);
	}

	public boolean isSubscriptionsSupported()
	{
		// Check if subscriptions are supported
		String featureType = BillingClient.FeatureType.SUBSCRIPTIONS;
		// Supported only when the feature query answers with an OK response code.
		return billingClient.isFeatureSupported(featureType).getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	// Get cached products. If not, loads from Google Play.
	public void getProducts(final ProductsCallback callback)
	{
		if (products != null)
		{
			callback.onProducts(products);
		}
		else
		{
			getConnectedClient(new ClientReadyCallback() {
				@Override
				public void onClientReady(BillingClient client) {
					if (! isSubscriptionsSupported())
					{
						log.error("Subscriptions are disabled / not supported on this device.");
						DranoZo.events().track("Subscription Payments Disabled");
						callback.onError("SUBSCRIPTIONS_NOT_ENABLED",
								"Unable to make subscription payments on this device",
								"Subscriptions not enabled.");
					}
					ArrayList<String> skuList = new ArrayList<>();
					for (GCConfig.GooglePlayConfig.Product item : GCConfig.C.googleplay.products)
					{
						skuList.add(item.ProductID.replace("$package", packageName));
					}
					log.debug("looking for SKUs =" + Arrays.toString(skuList.toArray()));
					SkuDetailsParams p = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
					billingClient.querySkuDetailsAsync(p,
							(billingResult, skuDetailsList) -> onSkuDetailsResponse(callback, skuList, billingResult, skuDetailsList));
				}

				@Override
				public void onError(String code, String reason, String details) {
					callback.onError(code, reason, details);
				}

				// On OK with a list, builds a map keyed by getSku (a repeated SKU keeps the last
				// entry), caches it and reports it; an empty list gives an empty map, which is
				// cached too. Any other result reports an error and tracks the raw response code.
				private void onSkuDetailsResponse(ProductsCallback callback, ArrayList<String> skuList, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					log.debug("Response: " + getErrorCode(billingResult) + ": " + billingResult.getDebugMessage() + " - Got " + (skuDetailsList == null ? "NULL" : skuDetailsList.size()) + " subscription SKU details");
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
					{
						HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
						for (int i = 0; i < skuDetailsList.size(); i++)
						{
							SkuDetails skuDetails = skuDetailsList.get(i);
							skuDetailsMap.put(skuDetails.getSku(), skuDetails);
						}
						products = skuDetailsMap;
						callback.onProducts(products);
					} else {
						callback.onError(
								getErrorCode(billingResult),
								billingResult.getDebugMessage(),
								"Network error. Are you offline?"
						);
						DranoZo.events().track("Subscription Products Failed",
								"Error Code", billingResult.getResponseCode(), "Error Reason", billingResult.getDebugMessage(),
								"Products", Arrays.toString(skuList.toArray()));
					}
				}
			});
		}
	}

	/**
	 * Predicate that filter and pickProduct use to choose one SKU.
	 */
	public interface CheckProduct { public boolean checkProduct(SkuDetails item); }

	private static boolean acceptAnyProduct(SkuDetails ignore) { return true; }

	/**
	 * A SKU whose free trial period is the empty string counts as having no trial.
	 */
	private static boolean hasNoFreeTrial(SkuDetails i) { return i.getFreeTrialPeriod().equals(""); }

	private static boolean hasFreeTrial(SkuDetails i) { return !i.getFreeTrialPeriod().equals(""); }

	/**
	 * Returns the first matching value in HashMap iteration order, which is unspecified, so with
	 * several matches the choice is not stable. With no match it returns defaultValue; any
	 * exception, such as from a null map, returns null instead.
	 */
	public SkuDetails filter(HashMap<String, SkuDetails> products, CheckProduct checker, SkuDetails defaultValue)
	{
		SkuDetails result = defaultValue;
		try {
			for (SkuDetails item : products.values())
			{
				if (checker.checkProduct(item))
				{
					result = item;
					break;
				}
			}
		} catch (Exception e) {
			log.error("error iterating over skus", e);
			result = null;
		}
		return result;
	}

	/**
	 * Takes any product as a fallback, then prefers a trial-less SKU if the user already had a
	 * trial, else one with a trial. With A (trial) and B (no trial) and a past trial, B is chosen;
	 * if no SKU matches the preference, the fallback stays.
	 */
	public SkuDetails pickProduct(HashMap<String, SkuDetails> products)
	{
		SkuDetails result = filter(products, GCSubscriptions::acceptAnyProduct, null);
		if (GCState.getHadTrial())
		{
			result = filter(products, GCSubscriptions::hasNoFreeTrial, result);
		} else {
			result = filter(products, GCSubscriptions::hasFreeTrial, result);
		}
		if (result != null)
		{
			DranoZo.events().track("Subscription Product Viewed", "Subscription Offer Id", result.getSku());
		}
		return result;
	}

	/**
	 * Builds alternating key/value entries for analytics; known details give six pairs, an unknown
	 * SKU gives only its id, and a non-null element adds one more pair.
	 */
	private ArrayList<Object> buildPurchaseArgsFromSKU(String sku, SkuDetails info, String element)
	{
		ArrayList<Object> args = new ArrayList<>();
		if (info != null)
		{
			args.add("Currency");           args.add(info.getPriceCurrencyCode());
			args.add("Product Price");      args.add(info.getPrice());
			args.add("Product Identifier"); args.add(info.getSku());
			args.add("Product Name");       args.add(info.getTitle());
			args.add("Subscription Duration"); args.add(info.getSubscriptionPeriod());
			args.add("Trial Length");        args.add(info.getFreeTrialPeriod());
		}
		else
		{
			args.add("Unknown SKU"); args.add(sku);
		}
		if (element != null)
		{
			args.add("Subscription Referral Element"); args.add(element);
		}
		return args;
	}

	/**
	 * A null code means success; any code means failure, which first tracks the attempt's args
	 * plus the error code and reason. All purchase state is cleared after the callback returns.
	 */
	private void callAndClearCurrentPurchaseCallback(String code, String reason, String details)
	{
		// Nothing to report when no purchase is in progress
		if (currentPurchase != null)
		{
			if (code == null)
			{
				currentPurchase.onSuccess();
			}
			else
			{
				ArrayList<Object> failureArgs = new ArrayList<>();
				if (currentPurchaseArgs != null) { failureArgs.addAll(currentPurchaseArgs); }
				failureArgs.add("Error Code"); failureArgs.add(code);
				failureArgs.add("Error Reason"); failureArgs.add(reason);
				DranoZo.events().track("Subscription Purchase Failed", failureArgs.toArray());
				currentPurchase.onFailure(code, reason, details);
			}
			currentPurchaseArgs = null;
			currentPurchase = null;
			buyActivity = null;
		}
	}

	private void clearCurrentPurchaseCallback(String code, String reason, String details)
	{
		callAndClearCurrentPurchaseCallback(code, reason, details);
	}

	/**
	 * Posts to the buying activity's UI thread when there is one; otherwise the callback runs on
	 * the current thread.
	 */
	private void callAndClearCurrentPurchaseCallbackOnUI(final String code, final String reason, final String details)
	{
		if (buyActivity != null)
		{
			buyActivity.runOnUiThread(() -> clearCurrentPurchaseCallback(code, reason, details));
		}
		else
		{
			callAndClearCurrentPurchaseCallback(code, reason, details);
		}
	}

	private void endCurrentPurchase(String code, String reason, String details)
	{
		callAndClearCurrentPurchaseCallbackOnUI(code, reason, details);
	}

	// This buys a product from google play and calls the final callback when the payment
	// is canceled or fails, or when the backend has answered on the receipt.
	public void buy(final Activity activity, final SkuDetails details, PurchaseCallback callback, final String element)
	{
		// Issue a final callback on any pending purchases, with an error.
		endCurrentPurchase("ABORTED", "The current purchase was aborted", "The purchase was aborted");

		// Setup the task context
		currentPurchase = callback;
		currentPurchaseArgs = buildPurchaseArgsFromSKU(details.getSku(), details, element);
		DranoZo.events().track("Subscription Purchase Attempt", currentPurchaseArgs.toArray());
		callback.onStart();
		buyActivity = activity;

		// Launch the purchase UX
		getConnectedClient(new ClientReadyCallback() {
			@Override
			public void onClientReady(BillingClient client) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
				billingClient.launchBillingFlow(activity, flowParams);
			}
			@Override
			public void onError(String code, String reason, String details) {
				endCurrentPurchase(code, reason, details);
			}
		});
	}

	// While the user is not a full member, this sweeps existing purchases and sends any
	// purchased receipts found to the backend.
	public void checkForNewPurchases()
	{
		getConnectedClient(new ClientReadyCallback() {
			@Override
			public void onClientReady(BillingClient client) {
				Purchase.PurchasesResult purchaseResult = client.queryPurchases(BillingClient.SkuType.SUBS);
				if (purchaseResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					if (! GCState.isFullMember())
					{
						for (Purchase purchase : purchaseResult.getPurchasesList())
						{
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
							{
								ClientReadyCallback listener = this;
								log.info("Found a purchase while not subscribed. Checking with backend. " + purchase.getPurchaseToken());
								dranozoConnection.sendReceipt(packageName, purchase.getSku(), purchase.getPurchaseToken(),
										(message, result) -> acknowledgeReceipt(purchase, message, result));
							}
						}
					}
				}
			}

			// Acknowledges the purchase after the backend replies, whatever the message or result.
			private void acknowledgeReceipt(Purchase purchase, String message, GCConnection.TransactionListener.Result result)
			{
				if (! purchase.isAcknowledged())
				{
					AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					AcknowledgePurchaseResponseListener ackPurchaseResponseListener = billingResult -> {
						// Nothing to do.
					};
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener);
				}
			}

			@Override
			public void onError(String code, String reason, String details) {
				// Errors are ignored here.
			}
		});
	}

	/**
	 * The outcome is read from GCState.isFullMember() at reply time, not from result. Four entries
	 * are appended to the base args, e.g. 12 base entries become 16 with Sku and PurchaseToken
	 * pairs at positions 12 to 15.
	 */
	private void onBackendResponse(Purchase purchase, Object[] baseArgs, BillingResult billingResult, String message, GCConnection.TransactionListener.Result result)
	{
		log.info("Backend responded to " + purchase.getSku() + ":" + purchase.getPurchaseToken() + " with " + result);

		Object[] args = new Object[baseArgs.length + 4];
		System.arraycopy(baseArgs, 0, args, 0, baseArgs.length);
		{
			int pos = baseArgs.length;
			args[pos] = "Sku"; ++pos; args[pos] = purchase.getSku(); ++pos;
			args[pos] = "PurchaseToken"; ++pos; args[pos] = purchase.getPurchaseToken(); ++pos;
		}
		DranoZo.events().track(
				GCState.isFullMember()? "Subscription Receipt Validated" : "Subscription Receipt Rejected", args);

		if (GCState.isFullMember())
		{
			callAndClearCurrentPurchaseCallbackOnUI(null, null, null);
		}
		else
		{
			// Failure reuses the original update's billingResult, which here is OK or
			// ITEM_ALREADY_OWNED, so the code and message come from that result.
			endCurrentPurchase(getErrorCode(billingResult), billingResult.getDebugMessage(), getHumanError(billingResult));
		}

		// Acknowledge the purchase regardless of the backend's answer.
		if (! purchase.isAcknowledged())
		{
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			AcknowledgePurchaseResponseListener ackPurchaseResponseListener = billingResult0 -> {
				// Nothing to do.
			};
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener);
		}
	}

	/**
	 * User-facing text per response code; ITEM_NOT_OWNED has no case, so it gives "Unable to
	 * complete purchase (8)".
	 */
	private String getHumanError(BillingResult billingResult) {
		String error;
		switch (billingResult.getResponseCode())
		{
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				error = "Google Play billing is unavailable.";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				error = "It seems you've already bought this item.";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				error = "Temporarily disconnected from Google Play, try again later.";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				error = "Sorry, the feature is not supported on this device.";
				break;
			default:
				error = "Unable to complete purchase (" + billingResult.getResponseCode() + ")";
		}
		return error;
	}

	/**
	 * Maps response codes to stable string codes; an unlisted code is appended without a
	 * separator, e.g. 99 becomes "UNKNOWN_CODE99".
	 */
	private String getErrorCode(BillingResult billingResult) {
		String errorCode;
		switch (billingResult.getResponseCode())
		{
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				errorCode = "FEATURE_NOT_SUPPORTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				errorCode = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				errorCode = "USER_CANCELED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				errorCode = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				errorCode = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				errorCode = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				errorCode = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ERROR:
				errorCode = "ERROR";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				errorCode = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				errorCode = "ITEM_NOT_OWNED";
				break;
			case BillingClient.BillingResponseCode.OK:
				errorCode = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				errorCode = "SERVICE_TIMEOUT";
				break;
			default:
				errorCode = "UNKNOWN_CODE" + billingResult.getResponseCode();
				break;
		}
		return errorCode;
	}

	@Override
	public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases) {
		log.debug("Purchase updated " + billingResult.getResponseCode());
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			for (Purchase purchase : purchases)
			{
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					log.debug("Sending receipt to backend " + purchase.getPurchaseToken());

					// If there is a pending purchase, use it, otherwise construct it from the purchase details. (This is just metrics)
					Object[] args;
					// toArray copies the list, so the args given to the backend reply keep their
					// values after currentPurchaseArgs is cleared.
					if (currentPurchaseArgs != null) { args = currentPurchaseArgs.toArray(); }
					else {
						log.error("Received a purchase confirmation but have no pending purchases!");
						String sku = purchase.getSku();
						// Without a cached products map the SKU is reported as unknown.
						SkuDetails skuInfo = products == null ? null : products.get(sku);
						ArrayList<Object> newArgs = buildPurchaseArgsFromSKU(sku, skuInfo, "(No purchase?)");
						args = newArgs.toArray();
					}
					DranoZo.events().track("Subscription Purchased", args);
					dranozoConnection.sendReceipt(packageName, purchase.getSku(), purchase.getPurchaseToken(),
							(message, result) -> onBackendResponse(purchase, args, billingResult, message, result));
				} else {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
						// Pending purchases are not handled here.
					}
				}
			}
		} else {
			endCurrentPurchase(getErrorCode(billingResult), billingResult.getDebugMessage(), getHumanError(billingResult));
		}
	}

	/**
	 * Static logger shared by all instances and used by every method above.
	 */
	private final static Log log = new Log("Subscriptions", true, true, true);
}
