/*
 * startSetup's connection sets mService, and every later call goes through it, so queries,
 * purchases and consumption must wait for a successful setup. launchPurchaseFlow and
 * handleActivityResult share mRequestCode, mPurchasingItemType and mPurchaseListener. The first
 * stores them; the second reads them back and clears the listener, so one flow is tracked at a
 * time and its result is delivered at most once. Worker threads hand their results to listeners
 * through mMainHandler.
 */
package com.alnevia.crush.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play's in-app billing, API version 3. Setup binds the billing service; the inventory query
 * and consumption run on a worker thread and report on the main thread; a purchase flow ends in
 * handleActivityResult. Failures reach the listeners as an IabResult, never the caller as a throw.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own failure: no answer, or an answer that can't be read
	public static final int IABHELPER_ERROR = -1000;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Indexed by response code, 0 to 8; getResponseDesc falls back for any code outside that
	 * range.
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = { "OK", "User Canceled", "Service Unavailable",
			"Billing Unavailable", "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
			"Item Not Owned" };

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	/**
	 * Bound to the main looper, so listener calls posted from worker threads run on the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and set back to null on a disconnect.
	 */
	private IInAppBillingService mService = null;
	/**
	 * Compared by handleActivityResult with each incoming request code.
	 */
	private int mRequestCode = 0;
	private String mPurchasingItemType = null;
	/**
	 * Non-null only while a purchase flow waits for its activity result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx) {
		// The application context outlives any activity, so the service binding and the package
		// name do not depend on the caller's activity.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * Examples: 7 gives "Item Already Owned", -1000 gives "IAB Helper Error", and 12 gives
	 * "12:Unknown".
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
			return RESPONSE_DESCRIPTIONS[code];
		}
		return code == IABHELPER_ERROR ? "IAB Helper Error" : code + ":Unknown";
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener hears the setup result from onServiceConnected, or directly from startSetup
		// when the bind is refused.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stub.asInterface yields null for a null binder, which is reported as billing
				// unavailable.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Only in-app items are checked; a non-zero answer becomes the result's code,
					// with the not-supported message.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Remote exception during setup."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the Play Store app's service can
		// answer this action.
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no service matches; the listener is then called at once,
		// on the calling thread.
		if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Owned items only: querySkuDetails and moreSkus ask for SKU details, which nothing reads. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The remote calls block, so each query runs on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Purchases read from pages before a failing page stay in this inventory, which
				// reaches the listener even on failure.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory, ITEM_TYPE_INAPP);
				} catch (RemoteException | JSONException e) {
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory.");
				}
				// The anonymous Runnable can capture only effectively final locals, hence this
				// copy.
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
		// A null token asks for the first page; each answer may carry a token for the next.
		String continueToken = null;
		// For example, a page that returns token "t" leads to a second call with "t"; a page whose
		// token is null or empty ends the loop.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			// A non-OK page ends the query with that page's code; purchases already added stay in
			// the inventory.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			for (String purchaseData : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
				// The Purchase constructor throws JSONException on unreadable data, which aborts
				// the whole query.
				inventory.addPurchase(new Purchase(itemType, purchaseData));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData goes to Play as the developer payload of the purchase.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refused buy intent is reported at once with Play's code and no purchase, before
			// any flow state is stored.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the purchase screen starts, so that handleActivityResult can match its
			// result and finish the flow.
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			// Play's purchase screen answers through the activity's onActivityResult, carrying
			// this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException | RemoteException e) {
			Log.e(TAG, "Failed to launch the purchase flow of " + sku, e);
			// Clears a listener that may have just been stored, so a later result with this
			// request code is not taken for this failed flow.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent."), null);
		}
	}

	/** Returns false when the result is not the purchase flow's, so that the activity handles it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one arriving while no flow is open, is left to
		// the activity.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result for the same request code returns
		// false.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK; a null intent counts as the helper's own
		// error.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		Purchase purchase = null;
		// A cancel wins over any code the data intent holds.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response,
					"Problem purchasing item.");
		} else {
			try {
				// Uses the item type stored by launchPurchaseFlow; a JSON failure leaves purchase
				// null and the result an error.
				purchase = new Purchase(mPurchasingItemType, purchaseData);
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// A copy, so later changes to the caller's list touch neither the worker nor the list
		// handed back.
		final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Consumes in list order with one remote call each, so results line up with
				// toConsume index by index.
				for (Purchase purchase : toConsume) {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, "Consuming sku " + purchase.getSku()));
					} catch (RemoteException e) {
						// A failure on one purchase is recorded and the loop goes on to the next
						// one.
						results.add(new IabResult(IABHELPER_ERROR, "Error consuming sku " + purchase.getSku()));
					}
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(toConsume, results);
					}
				});
			}
		}).start();
	}
}
