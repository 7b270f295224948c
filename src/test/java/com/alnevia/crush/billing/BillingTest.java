/*
 * Checks BillingController against in-process billing services that are handed to
 * NativeGame.start. Each test builds a service, starts the activity with it, and then compares the
 * text NativeGame.await returns with what the game should receive, and checks what the service
 * recorded. A purchase ends through pay, which feeds a result to the activity's onActivityResult
 * with request code 10001, as Play's purchase screen would.
 */
package com.alnevia.crush.billing;

import static org.cocos2dx.cpp.NativeGame.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.match3game.crush.applerevel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeGame;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/** Google Play for a user who pays: it owns what the test gives it and sells everything. */
	static class PayingGooglePlay extends IInAppBillingService.Stub {
		/**
		 * The purchase JSON strings returned by every getPurchases call, as one page with no
		 * continuation token.
		 */
		final ArrayList<String> owned = new ArrayList<String>();
		/**
		 * Synchronized because consumeAsync calls consumePurchase from a worker thread while the
		 * test reads the list.
		 */
		final List<String> consumedTokens = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * The RESPONSE_CODE that getPurchases returns; a test sets 6 to make the inventory query
		 * fail.
		 */
		int purchasesResponse = 0;
		/**
		 * boughtType and boughtPayload are recorded from the last getBuyIntent, so tests can check
		 * the item type and send the payload back in pay.
		 */
		String boughtType;
		String boughtPayload;

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", purchasesResponse);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			boughtType = type;
			boughtPayload = developerPayload;
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			// Wraps an empty intent on the test activity, giving startIntentSenderForResult
			// something to send.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumedTokens.add(purchaseToken);
			return 0;
		}
	}

	/**
	 * Static because getBuyIntent and the static helpers need it; each test sets it from
	 * NativeGame.start.
	 */
	private static AppActivity activity;
	private final PayingGooglePlay play = new PayingGooglePlay();

	private static String purchaseJson(String sku, String payload) throws JSONException {
		// The token is "token-" plus the sku, e.g. "a" gives "token-a", which the consume
		// assertions rely on.
		return new JSONObject().put("productId", sku).put("developerPayload", payload).put("purchaseToken", "token-" + sku).toString();
	}

	/** Google Play ends its purchase screen with the purchase, as the result of the activity. */
	private static void pay(String sku, String payload) throws JSONException {
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson(sku, payload));
		// The purchase completes only if 10001 equals the request code the controller gave
		// launchPurchaseFlow, since handleActivityResult leaves other codes to the activity.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
	}

	private static void query(String skus) {
		// Waits for the query's success callback, so the next step starts only after the query has
		// finished.
		AppActivity.mBillingController.checkItemsPurchase(skus);
		await("callbackPurchaseSuccessSkus");
	}

	@Test
	public void checkItemsConsumesEveryOwnedItem() throws JSONException {
		play.owned.add(purchaseJson("a", ""));
		play.owned.add(purchaseJson("b", ""));
		activity = NativeGame.start(play);
		// c is not owned, so only a and b appear in the callback, and they are consumed in that
		// order.
		AppActivity.mBillingController.checkItemsPurchase("a,b,c");
		assertEquals("callbackPurchaseSuccessSkus a,b false", await("callbackPurchaseSuccessSkus"));
		assertEquals(Arrays.asList("token-a", "token-b"), play.consumedTokens);
	}

	@Test
	public void failedInventoryQueryReachesGame() {
		// 6 makes getPurchases answer non-OK, so queryPurchases returns "Error refreshing
		// inventory." and the game gets that text in its failure.
		play.purchasesResponse = 6;
		activity = NativeGame.start(play);
		AppActivity.mBillingController.checkItemsPurchase("a");
		assertEquals("callbackQueryInventoryFail a " + activity.getString(R.string.query_inventroy_error)
				+ "Error refreshing inventory. ", await("callbackQueryInventoryFail"));
	}

	@Test
	public void paidItemIsConsumedUnlessBoughtOnce() throws JSONException {
		activity = NativeGame.start(play);
		query("gems,pass");
		// The second argument decides consumption: gems, bought with false, is consumed, while
		// pass, bought with true, is not.
		AppActivity.mBillingController.purchaseItem("gems", false);
		assertEquals("inapp", play.boughtType);
		// Sends back the payload the controller sent, so this purchase passes the payload check
		// that rejects a foreign payload below.
		pay("gems", play.boughtPayload);
		assertEquals("callbackPurchaseSuccessSkus gems false", await("callbackPurchaseSuccessSkus"));
		assertEquals(Arrays.asList("token-gems"), play.consumedTokens);

		AppActivity.mBillingController.purchaseItem("pass", true);
		pay("pass", play.boughtPayload);
		assertEquals("callbackPurchaseSuccessSkus pass true", await("callbackPurchaseSuccessSkus"));
		assertEquals(Arrays.asList("token-gems"), play.consumedTokens);
	}

	@Test
	public void unpaidOrUnknownItemFails() {
		activity = NativeGame.start(new GooglePlayBillingStandIn());
		query("gems");
		AppActivity.mBillingController.purchaseItem("gems", false);
		// The expected message is the one launchPurchaseFlow sends when getBuyIntent answers
		// non-OK.
		assertEquals("callbackPurchaseFailSkus gems false " + activity.getString(R.string.purchase_error_prefix)
				+ "Unable to buy item ", await("callbackPurchaseFailSkus"));
		// A sku that the earlier query did not include fails with the no_item_find text instead.
		AppActivity.mBillingController.purchaseItem("never", false);
		assertEquals("callbackPurchaseFailSkus never false " + activity.getString(R.string.no_item_find),
				await("callbackPurchaseFailSkus"));
	}

	@Test
	public void purchaseCanceledOnGooglePlayFails() {
		activity = NativeGame.start(play);
		query("gems");
		AppActivity.mBillingController.purchaseItem("gems", false);
		// RESULT_CANCELED with a null intent becomes USER_CANCELED in handleActivityResult, and
		// the game receives that message.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertEquals("callbackPurchaseFailSkus gems false " + activity.getString(R.string.purchase_error_prefix)
				+ "User canceled. ", await("callbackPurchaseFailSkus"));
	}

	@Test
	public void queryWhilePurchasingIsRefusedAndForeignPayloadRejected() throws JSONException {
		activity = NativeGame.start(play);
		query("gems");
		AppActivity.mBillingController.purchaseItem("gems", false);
		// A query made while a purchase flow is open is refused with the action_cancel text.
		AppActivity.mBillingController.checkItemsPurchase("gems");
		assertEquals("callbackQueryInventoryFail gems " + activity.getString(R.string.action_cancel),
				await("callbackQueryInventoryFail"));
		// A payload the controller did not send leads to the auth_error failure.
		pay("gems", "someone_else_gems_10001");
		assertEquals("callbackPurchaseFailSkus gems false " + activity.getString(R.string.auth_error),
				await("callbackPurchaseFailSkus"));
	}

	@Test
	public void subscriptionIsBoughtOnce() throws JSONException {
		activity = NativeGame.start(play);
		// Subscriptions go out as type "subs" and report true in the success callback.
		AppActivity.mBillingController.purchaseItemSubscription("vip");
		assertEquals("subs", play.boughtType);
		pay("vip", play.boughtPayload);
		assertEquals("callbackPurchaseSuccessSkus vip true", await("callbackPurchaseSuccessSkus"));
	}
}
