/*
 * Runs the Amazon purchase path end to end. Each test starts the app, opens its own handle on the
 * receipt database, and hands answers straight to the listener held by PurchasingService.
 * NativeGame.await then returns the game callback text for the test to check, along with the
 * fulfilment reported to PurchasingService and the stored receipt rows.
 */
package com.alnevia.crush.amazon.iap;

import static org.cocos2dx.cpp.NativeGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnevia.crush.amazon.iap.AmazonIAPPurchaseDataSource.PurchaseStatus;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Appstore's paid answers are delivered to the listener that AppActivity registered, as the Appstore does. */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
	/**
	 * Every answer built here comes from this user, so receipt rows are looked up under user id
	 * "buyer".
	 */
	private static final UserData BUYER = new UserData("buyer", "US");
	/**
	 * A second handle on the database file the app writes, used to plant rows and to inspect them.
	 */
	private final AmazonIAPPurchaseDataSource records = new AmazonIAPPurchaseDataSource(RuntimeEnvironment.getApplication());

	@Before
	public void startApp() {
		NativeGame.start(null);
		// Must be open before createPurchase or getPurchaseRecord, which use the database it sets.
		records.open();
	}

	/**
	 * Delivers a successful consumable purchase of sku under the given receipt id, as if Amazon
	 * had answered a purchase request.
	 */
	private static void purchased(String receiptId, String sku) {
		PurchasingService.getListener().onPurchaseResponse(new PurchaseResponse(new RequestId(),
				PurchaseResponse.RequestStatus.SUCCESSFUL, BUYER, new Receipt(receiptId, sku, ProductType.CONSUMABLE)));
	}

	@Test
	public void userDataIsKeptAndClearedOnFailure() throws ReflectiveOperationException {
		// Both fields are private and static, so they are read by reflection, with get(null).
		Field userId = AmazonIAPManager.class.getDeclaredField("m_amazonUserId");
		Field marketplace = AmazonIAPManager.class.getDeclaredField("m_amazonMarketplace");
		userId.setAccessible(true);
		marketplace.setAccessible(true);
		// Before any user data answer arrives, the user id is expected to be "user-" plus the
		// device model, and the marketplace the default locale's country.
		assertEquals("user-" + Build.MODEL, userId.get(null));
		assertEquals(Locale.getDefault().getCountry(), marketplace.get(null));
		// A FAILED answer carries no user data, and the stored user id must become null.
		PurchasingService.getListener().onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.FAILED, null));
		assertNull(userId.get(null));
	}

	@Test
	public void consumablePurchaseIsFulfilledOnce() {
		purchased("r1", "gems");
		// The expected text is the callback name followed by its arguments, separated by spaces:
		// here the sku list "gems" and false.
		assertEquals("callbackPurchaseSuccessSkus gems false", await("callbackPurchaseSuccessSkus"));
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("r1"));
		assertEquals(PurchaseStatus.FULFILLED, records.getPurchaseRecord("r1", "buyer").getStatus());

		// The same receipt again: its row already reads FULFILLED, so the PAID→FULFILLED update
		// matches nothing and the game gets the failure message below.
		purchased("r1", "gems");
		assertEquals("callbackPurchaseFailSkus gems false Amazon failed to update purchase from PAID->FULFILLED for sku gems",
				await("callbackPurchaseFailSkus"));
	}

	@Test
	public void receiptLeftPaidIsReportedFulfilledButFails() {
		// A PAID row is planted before the purchase arrives, so the purchase finds its receipt
		// already stored.
		records.createPurchase("r2", "buyer", PurchaseStatus.PAID);
		purchased("r2", "gems");
		assertEquals("callbackPurchaseFailSkus gems false Amazon already finished this purchase!", await("callbackPurchaseFailSkus"));
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("r2"));
	}

	@Test
	public void unpaidPurchaseFails() {
		// Sent through PurchasingService instead of the listener; the failure carries an empty sku
		// list, hence the two spaces.
		PurchasingService.purchase("gems");
		assertEquals("callbackPurchaseFailSkus  false Amazon failed to complete the purchase process!", await("callbackPurchaseFailSkus"));
	}

	@Test
	public void purchaseUpdatesFulfilConsumablesOrFail() {
		// With no receipts, the success callback carries an empty sku list.
		PurchasingService.getPurchaseUpdates(false);
		assertEquals("callbackPurchaseSuccessSkus  false", await("callbackPurchaseSuccessSkus"));

		PurchasingService.getListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, BUYER,
				Arrays.asList(new Receipt("r3", "coins", ProductType.CONSUMABLE)), false));
		assertEquals("callbackPurchaseSuccessSkus coins false", await("callbackPurchaseSuccessSkus"));

		// A FAILED update with no receipts reaches the game as a purchase failure, not a query
		// failure.
		PurchasingService.getListener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
				PurchaseUpdatesResponse.RequestStatus.FAILED, BUYER, Collections.<Receipt>emptyList(), false));
		assertEquals("callbackPurchaseFailSkus  false Amazon failed to complete the purchase process!", await("callbackPurchaseFailSkus"));
	}

	@Test
	public void productDataFailureReachesGame() {
		// The product map holds "gems", and that sku appears in the failure callback.
		PurchasingService.getListener().onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED,
				Collections.singletonMap("gems", new Product("gems")), new HashSet<String>()));
		assertEquals("callbackQueryInventoryFail gems Amazon failed to get product data!", await("callbackQueryInventoryFail"));
	}
}
