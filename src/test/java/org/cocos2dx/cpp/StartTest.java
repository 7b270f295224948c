package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.NativeGame.await;
import static org.cocos2dx.cpp.NativeGame.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.match3game.crush.applerevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsWithoutGooglePlayThenWithIt() {
		AppActivity activity = start(null);
		assertTrue(RuntimeEnvironment.getApplication() instanceof CrushApplication);
		await("callbackSetupFail");
		AppActivity.mBillingController.checkItemsPurchase("x");
		assertEquals("callbackQueryInventoryFail x " + activity.getString(R.string.action_cancel),
				await("callbackQueryInventoryFail"));

		// start clears the recorded callbacks and takes the Amazon restore's empty-SKU success, so
		// the success awaited below can only answer this inventory check.
		start(new GooglePlayBillingStandIn());
		AppActivity.mBillingController.checkItemsPurchase("x");
		assertEquals("callbackPurchaseSuccessSkus  false", await("callbackPurchaseSuccessSkus"));
	}
}
