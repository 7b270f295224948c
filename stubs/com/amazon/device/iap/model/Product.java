/*
 * Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served here: only the
 * members that the game calls. A product of the Appstore's catalogue.
 */
package com.amazon.device.iap.model;

public final class Product {
	private final String mSku;

	public Product(String sku) {
		mSku = sku;
	}

	@Override
	public String toString() {
		return "Product(" + mSku + ")";
	}
}
