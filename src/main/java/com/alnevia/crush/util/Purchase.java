/*
 * Parses the purchase JSON once, in the constructor, and keeps the sku, the developer payload and
 * the token, plus the raw text for toString.
 */
package com.alnevia.crush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play describes it in its purchase JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// productId and purchaseToken are required, so a JSON without them throws JSONException; a
		// missing developerPayload becomes an empty string through optString.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
