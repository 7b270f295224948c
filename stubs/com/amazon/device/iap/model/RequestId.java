/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. Identifies one request to the Appstore.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
	private final String mId = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return mId;
	}
}
