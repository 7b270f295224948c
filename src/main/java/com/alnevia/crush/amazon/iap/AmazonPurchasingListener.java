/*
 * Receives Amazon IAP SDK callbacks, logs each response and routes it by request status to the
 * AmazonIAPManager given at construction. User data responses store or clear the user id and
 * marketplace. Product data, purchase and purchase-update responses go to the manager's matching
 * success or fail handler. Successful purchase-update pages are handled one at a time, and another
 * page is requested while the response reports more. A status with no case in a switch causes no
 * action.
 */
package com.alnevia.crush.amazon.iap;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {

	/**
	 * Every handler call goes through this one manager.
	 */
	private final AmazonIAPManager iapManager;
	private static final String TAG = "AmazonPurchasingListener";
	
	public AmazonPurchasingListener(final AmazonIAPManager iapManager) {
        this.iapManager   = iapManager;        
    }
	
	/**
	 * This function is called when the UserDataResponse is sent by the SDK
	 */
	public void onUserDataResponse(UserDataResponse response) {
		Log.d(TAG, "onGetUserDataResponse: requestId ("
				+ response.getRequestId()
				+ ") userIdRequestStatus: "
				+ response.getRequestStatus()
				+ ")");
				
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		
		// SUCCESSFUL stores the id and marketplace; FAILED and NOT_SUPPORTED both set them to
		// null, replacing any earlier value.
		switch (status){			
		case SUCCESSFUL:
			Log.d(TAG, "onUserDataResponse: get user id ("
					+ response.getUserData().getUserId()
					+ ", marketplace ("
					+ response.getUserData().getMarketplace()
					+ ") ");
			
			//Set the user id to Amazon when get it.
			iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());			
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onUserDataResponse failed, status code is " + status);			
			//when failed, clear the user id
			iapManager.setAmazonUserId(null, null);
			break;			
		}
	}
	
	/**
	 * This function is called  when the ProductDataResponse is sent by the SDK.
	 */
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus ("
				+ status
				+ ")");

		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
			// Unavailable skus are only counted in the log; the manager is not told which skus
			// they are.
			final Set<String> unavailableSkus = response.getUnavailableSkus();
			Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
						
			iapManager.handleProductDataSuccess(response);
			
			break;

		// FAILED and NOT_SUPPORTED take the same path, so the BillingController gets a
		// query-inventory failure in both cases.
		case FAILED:
			iapManager.handleProductDataFail(response);
			break;
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			iapManager.handleProductDataFail(response);
			break;
		}
	}
	
	/**
	 * This function is called when the PurchaseUpdatesResponse is sent by the SDK.
	 */
	public void	onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		// User data is read for logging before the status is checked, so the response must carry
		// user data even on failure.
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
				+ ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
				+ ") userId (" + response.getUserData().getUserId() + ")");
		
		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		
		switch(status){
		case SUCCESSFUL:			
			iapManager.handlePurchaseUpdatesSuccess(response);
						
			// The next page arrives as another call to this method, so
			// handlePurchaseUpdatesSuccess runs once per page; false asks only for updates since
			// the last sync rather than a full history.
			if ( response.hasMore() ) {				
				// request the next page of purchase updates
				PurchasingService.getPurchaseUpdates( false );	   
			}
			break;		
		case FAILED:
			iapManager.handlePurchaseUpdatesFail(response);			
			break;
		case NOT_SUPPORTED:			
			iapManager.handlePurchaseUpdatesFail(response);
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			break;
		}	
	}
	/**
	 * This function is called when a purchase request has been sent out to Amazon
	 * server. The response will be sent back to the client when the SDK gets a
	 * response from Amazon server.
	 */
	public void onPurchaseResponse(PurchaseResponse response) {
		// getRequestId returns a RequestId object, turned into a string here only for logging.
		final String requestId 					= response.getRequestId().toString();
		final String userId 					= response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status 	= response.getRequestStatus();
		
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
				+ ") userId (" + userId
				+ ") purchaseRequestStatus (" + status
				+ ")");

		// Every listed status other than SUCCESSFUL ends in handlePurchaseFail, which reports the
		// receipt's sku when there is one and an empty sku otherwise.
		switch (status) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();			
			Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
            
            iapManager.handlePurchaseSuccess(response);
            
            break;
            
		// ALREADY_PURCHASED is reported as a plain purchase failure, with no separate callback.
		case ALREADY_PURCHASED:
			Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
			iapManager.handlePurchaseFail(response);
            break;

        case INVALID_SKU:        	       	
        	Log.d(TAG, "onPurchaseResponse: invalid SKU!  "                    	
        							+ "onProductDataResponse should have disabled buy button already.");
        	final Set<String> unavailableSkus = new HashSet<String>();
        	if (response.getReceipt() != null)
        		unavailableSkus.add(response.getReceipt().getSku());
        	
        	iapManager.handlePurchaseFail(response);
            break;

        case FAILED:
            iapManager.handlePurchaseFail(response);
            
			break;
		case NOT_SUPPORTED:
			Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");			
			iapManager.handlePurchaseFail(response);
			break;
		}
	}
}
