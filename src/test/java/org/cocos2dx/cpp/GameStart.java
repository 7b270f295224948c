package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnevia.crush.cloud.CloudParseController;
import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.GooglePlayBillingStandIn;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on a device with Google Play and makes the game's calls of -Dgame.calls, separated
 * by ";", each a name and its arguments separated by spaces; prints every callback the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void run() throws InterruptedException {
		NativeGame.echo = true;
		System.out.println("> start");
		NativeGame.start(new GooglePlayBillingStandIn());
		for (String call : System.getProperty("game.calls", "").split(";")) {
			if (call.isBlank()) {
				continue;
			}
			String[] a = call.trim().split(" ", 5);
			System.out.println("> " + call.trim());
			switch (a[0]) {
			case "saveUserGameData":
				CloudParseController.saveUserGameData(a[1], Integer.parseInt(a[2]), a[3], a.length > 4 ? a[4] : "");
				break;
			case "getUserGameData":
				CloudParseController.getUserGameData(a[1]);
				break;
			case "saveUserFBAccountData":
				CloudParseController.saveUserFBAccountData(a[1], a[2]);
				break;
			case "checkItemsPurchase":
				AppActivity.mBillingController.checkItemsPurchase(a[1]);
				break;
			case "purchaseItem":
				AppActivity.mBillingController.purchaseItem(a[1], Boolean.parseBoolean(a[2]));
				break;
			case "purchaseItemSubscription":
				AppActivity.mBillingController.purchaseItemSubscription(a[1]);
				break;
			case "amazonPurchase":
				PurchasingService.purchase(a[1]);
				break;
			case "amazonProductData":
				PurchasingService.getProductData(new HashSet<String>(Arrays.asList(a[1].split(","))));
				break;
			case "amazonPurchaseUpdates":
				PurchasingService.getPurchaseUpdates(false);
				break;
			default:
				System.out.println("  unknown call");
				continue;
			}
			// Idles the main looper until a callback arrives, 15 s at most
			NativeGame.received.clear();
			for (int i = 0; i < 750 && NativeGame.received.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
	}
}
