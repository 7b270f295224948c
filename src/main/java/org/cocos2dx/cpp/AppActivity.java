/*
 * Sets up the game activity for both stores: it creates the Google Play helper and the
 * BillingController, starts the cloud controller, and registers an Amazon listener. Each resume
 * activates the Amazon manager and asks Amazon for user data and purchase updates, and each pause
 * deactivates it. Activity results go to the helper first.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.alnevia.crush.amazon.iap.AmazonIAPManager;
import com.alnevia.crush.amazon.iap.AmazonPurchasingListener;
import com.alnevia.crush.billing.BillingController;
import com.alnevia.crush.cloud.CloudParseController;
import com.alnevia.crush.util.IabHelper;
import com.amazon.device.iap.PurchasingService;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Static, so other code, the tests included, reaches the controller as
	 * AppActivity.mBillingController.
	 */
	public static BillingController mBillingController = null;
	private IabHelper mHelper = null;
	private AmazonIAPManager mAmazonIAPManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHelper = new IabHelper(this);
		mBillingController = new BillingController();
		mBillingController.init(this, mHelper);

		new CloudParseController(this).init(this);

		// Created after the BillingController, whose callbacks it uses
		mAmazonIAPManager = new AmazonIAPManager(this);
		PurchasingService.registerListener(getApplicationContext(), new AmazonPurchasingListener(mAmazonIAPManager));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAmazonIAPManager.activate();
		PurchasingService.getUserData();
		// false asks for the updates since the last request rather than the full history.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	protected void onPause() {
		mAmazonIAPManager.deactivate();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google Play's purchase flow ends here
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
