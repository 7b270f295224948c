/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. The Appstore user and marketplace.
 */
package com.amazon.device.iap.model;

public final class UserData {
	private final String mUserId;
	private final String mMarketplace;

	public UserData(String userId, String marketplace) {
		mUserId = userId;
		mMarketplace = marketplace;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getMarketplace() {
		return mMarketplace;
	}
}
