/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. The answer to getProductData.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus mStatus;
	private final Map<String, Product> mProductData;
	private final Set<String> mUnavailableSkus;

	public ProductDataResponse(RequestStatus status, Map<String, Product> productData, Set<String> unavailableSkus) {
		mStatus = status;
		mProductData = productData;
		mUnavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public Map<String, Product> getProductData() {
		return mProductData;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}
}
