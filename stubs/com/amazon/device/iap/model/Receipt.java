/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. A purchase receipt.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
	private final String mReceiptId;
	private final String mSku;
	private final ProductType mProductType;

	public Receipt(String receiptId, String sku, ProductType productType) {
		mReceiptId = receiptId;
		mSku = sku;
		mProductType = productType;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public String getSku() {
		return mSku;
	}

	public ProductType getProductType() {
		return mProductType;
	}

	public JSONObject toJSON() {
		try {
			return new JSONObject().put("receiptId", mReceiptId).put("sku", mSku).put("productType", mProductType);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
