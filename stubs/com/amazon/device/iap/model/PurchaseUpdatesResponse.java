/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. The answer to getPurchaseUpdates, one page of receipts.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;
	private final UserData mUserData;
	private final List<Receipt> mReceipts;
	private final boolean mHasMore;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData,
			List<Receipt> receipts, boolean hasMore) {
		mRequestId = requestId;
		mStatus = status;
		mUserData = userData;
		mReceipts = receipts;
		mHasMore = hasMore;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public UserData getUserData() {
		return mUserData;
	}

	public List<Receipt> getReceipts() {
		return mReceipts;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
