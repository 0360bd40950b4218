/*
 * Binds to the billing service, then checks inventory and runs purchases against it. startSetup
 * must have connected before the inventory and purchase calls can succeed; until then they report
 * BILLING_UNAVAILABLE. Every listener result except the purchase result from handleActivityResult
 * is posted to the main looper, and once dispose has run, posted results are dropped. A purchase
 * stores its request code and listener, and these are consumed by the matching
 * handleActivityResult call. Each service call passes API version 3 and this app's package name.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the device's in-app billing service (version 3). Results are delivered on the main
 * thread. Each purchase's data is verified against its signature with the public key given;
 * purchase data that cannot be verified is dropped.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are produced locally, so they cannot clash with the non-negative response
	 * codes the service returns.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The application context is kept so the helper does not hold on to the activity that created
	 * it.
	 */
	private final Context context;
	private final String signatureBase64;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Set by dispose and checked both when the connection arrives and when each posted result
	 * runs.
	 */
	private boolean disposed;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;

	/**
	 * State for the single pending purchase. A new launch or restore overwrites it.
	 */
	private int requestCode;
	private String purchaseItemType;
	private PurchaseListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The connection can arrive after dispose, and in that case it is ignored.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					// Any non-zero support response is passed to the listener as the result code.
					deliverSetup(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					deliverSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later queries and purchases report BILLING_UNAVAILABLE until
				// the service connects again.
				service = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			// A SecurityException from binding is treated the same as a failed bind.
			bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			// Cleared so dispose does not try to unbind a connection that was never bound.
			serviceConnection = null;
			deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
		logDebug("Setup: " + result);
		post(() -> listener.onIabSetupFinished(result));
	}

	/**
	 * Despite its name, the remote calls run on the caller's thread; only the listener call is
	 * posted.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
		Inventory inventory = new Inventory();
		IabResult result;
		try {
			result = queryPurchases(inventory);
			// Item details are fetched only after owned items loaded successfully, and only when
			// asked for with a non-null SKU list.
			if (result.isSuccess() && querySkuDetails && moreSkus != null) {
				result = querySkuDetails(inventory, moreSkus);
			}
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		final IabResult finalResult = result;
		// The inventory is delivered even on failure, possibly partly filled.
		post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
	}

	/** Reads the owned items; those whose data verifies against its signature go into the inventory. */
	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		}
		Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
		// A bundle without RESPONSE_CODE is treated as OK.
		int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (data == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
		}
		for (int i = 0; i < data.size(); i++) {
			// A missing or shorter signature list gives a null signature, and that purchase fails
			// verification and is dropped.
			String signature = signatures != null && i < signatures.size() ? signatures.get(i) : null;
			if (verifyPurchase(data.get(i), signature)) {
				inventory.addPurchase(new Purchase(data.get(i)));
			} else {
				Log.w(TAG, "Unverified purchase dropped: " + data.get(i));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// A missing DETAILS_LIST still counts as success, with no details added.
		if (list != null) {
			for (String json : list) {
				inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
		// The request is armed before the attempt so handleActivityResult can match it. On failure
		// it is cleared again below.
		restorePurchaseFlow(ITEM_TYPE_INAPP, requestCode, listener);
		IabResult failure;
		try {
			if (service == null) {
				failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
			} else {
				Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
				int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					failure = new IabResult(response, "Unable to buy item");
				} else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The result returns through the activity's onActivityResult, which must hand
					// it to handleActivityResult with the same request code.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		logDebug("Purchase: " + failure);
		final IabResult result = failure;
		// Cleared so that a later activity result with this request code is not delivered to a
		// flow that already failed.
		purchaseListener = null;
		post(() -> listener.onIabPurchaseFinished(result, null));
	}

	/** Re-arms a purchase started before the activity was recreated, so its result can be handled. */
	public void restorePurchaseFlow(String itemType, int requestCode, PurchaseListener listener) {
		this.purchaseItemType = itemType;
		this.requestCode = requestCode;
		this.purchaseListener = listener;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no purchase is pending, so the caller can
		// handle the result itself.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		// Cleared before delivery, so each purchase flow reports at most once.
		purchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked first, whatever the data. A missing RESPONSE_CODE extra reads as
		// 0, which is OK.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchaseItemType);
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		// Called directly rather than posted, so it runs on the thread that delivered the activity
		// result, even after dispose.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * True when the signature (base64) was made over the purchase data with the private half of
	 * the public key given: an X.509 RSA key in base64, SHA1withRSA. A key that cannot be read, a
	 * missing or a bad signature fails.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// Missing data or a missing or empty signature fails before any key work.
		if (purchaseData == null || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and parsed again on every call.
			verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	public void dispose() {
		disposed = true;
		if (serviceConnection != null) {
			try {
				// An IllegalArgumentException from a connection that is not registered is ignored,
				// so dispose can be called more than once.
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// not bound
			}
		}
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	private void post(Runnable runnable) {
		// disposed is checked when the task runs, not when it is posted, so results queued before
		// dispose are dropped.
		handler.post(() -> {
			if (!disposed) {
				runnable.run();
			}
		});
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
