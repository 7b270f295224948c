package org.cocos2dx.cpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alnevia.crush.billing.BillingController;
import com.alnevia.crush.cloud.CloudParseHelper;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's C++ side: shadows of the native callbacks record what the game receives, one line a
 * callback with its arguments, e.g. "callBackUserDataGetSuccess p1 12 {}".
 */
public final class NativeGame {
	public static final List<String> received = new ArrayList<String>();
	/** Prints each callback as the game receives it. */
	static boolean echo = false;

	static void receive(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(sb.length() == 0 ? "" : " ").append(part);
		}
		received.add(sb.toString());
		if (echo) {
			System.out.println("  " + sb);
		}
	}

	/**
	 * Starts the app as Android does, with the given service bound as Google Play's, or none, and takes
	 * the answer of Amazon's restore at resume: the unpaid Appstore has no receipts.
	 */
	public static AppActivity start(IInAppBillingService.Stub googlePlay) {
		if (googlePlay != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), googlePlay);
		}
		received.clear();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		await("callbackPurchaseSuccessSkus  false");
		return activity;
	}

	/** Idles the main looper until a callback that starts with the prefix arrives; takes it out and returns it. */
	public static String await(String prefix) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : received) {
				if (call.startsWith(prefix)) {
					received.remove(call);
					return call;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("no " + prefix + " reached the game; it received " + received);
		return null;
	}

	@Implements(BillingController.class)
	public static class ShadowBillingController {
		@Implementation
		public void callbackPurchaseSuccessSkus(String itemSkus, boolean onlyPurchaseOnce) {
			receive("callbackPurchaseSuccessSkus", itemSkus, onlyPurchaseOnce);
		}

		@Implementation
		public void callbackPurchaseFailSkus(String itemSkus, boolean onlyPurchaseOnce, String msg) {
			receive("callbackPurchaseFailSkus", itemSkus, onlyPurchaseOnce, msg);
		}

		@Implementation
		public void callbackSetupFail() {
			receive("callbackSetupFail");
		}

		@Implementation
		public void callbackQueryInventoryFail(String skus, String msg) {
			receive("callbackQueryInventoryFail", skus, msg);
		}
	}

	@Implements(CloudParseHelper.class)
	public static class ShadowCloudParseHelper {
		@Implementation
		public void callBackUserDataGetSuccess(String profileId, int maxLevel, String jsonData) {
			receive("callBackUserDataGetSuccess", profileId, maxLevel, jsonData);
		}

		@Implementation
		public void callBackUserDataGetFail(String profileId, String msg) {
			receive("callBackUserDataGetFail", profileId, msg);
		}

		@Implementation
		public void callBackUserDataSaveSuccess() {
			receive("callBackUserDataSaveSuccess");
		}

		@Implementation
		public void callBackUserDataSaveFail() {
			receive("callBackUserDataSaveFail");
		}
	}
}
