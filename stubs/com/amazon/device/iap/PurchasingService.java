/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. Each request gets a new RequestId and its answer reaches the
 * registered listener on the main thread. It answers as for a user who pays nothing: a purchase
 * FAILED, no purchase updates, no products. notifyFulfillment keeps what it is told, so that the
 * app's reports can be read.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
	private static PurchasingListener sListener = null;
	private static final Map<String, FulfillmentResult> sFulfillments = new HashMap<String, FulfillmentResult>();

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	/** The Appstore's side: the listener that its answers go to. */
	public static PurchasingListener getListener() {
		return sListener;
	}

	/** What the app last reported for a receipt, or null. */
	public static FulfillmentResult getFulfillment(String receiptId) {
		return sFulfillments.get(receiptId);
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		sFulfillments.put(receiptId, result);
	}

	public static RequestId getUserData() {
		final UserDataResponse response = new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.SUCCESSFUL, user());
		answer(new Runnable() {
			@Override
			public void run() {
				sListener.onUserDataResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId purchase(String sku) {
		final PurchaseResponse response = new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.FAILED, user(), null);
		answer(new Runnable() {
			@Override
			public void run() {
				sListener.onPurchaseResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new RequestId(),
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user(), new ArrayList<Receipt>(), false);
		answer(new Runnable() {
			@Override
			public void run() {
				sListener.onPurchaseUpdatesResponse(response);
			}
		});
		return response.getRequestId();
	}

	public static RequestId getProductData(Set<String> skus) {
		final RequestId requestId = new RequestId();
		final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
				new HashMap<String, Product>(), new HashSet<String>(skus));
		answer(new Runnable() {
			@Override
			public void run() {
				sListener.onProductDataResponse(response);
			}
		});
		return requestId;
	}

	private static UserData user() {
		return new UserData("user-" + Build.MODEL, Locale.getDefault().getCountry());
	}

	private static void answer(Runnable delivery) {
		new Handler(Looper.getMainLooper()).post(delivery);
	}
}
