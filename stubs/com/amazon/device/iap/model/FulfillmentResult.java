/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. What the app reports for a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED, UNAVAILABLE
}
