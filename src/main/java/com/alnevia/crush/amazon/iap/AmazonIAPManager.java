/*
 * Tracks Amazon in-app purchase receipts in a local purchase store and reports the outcome for
 * each sku to the game's BillingController. Purchase and purchase-update responses arrive through
 * the handle methods, which pass consumable receipts to handleConsumablePurchase and ignore other
 * product types. That method checks the stored record, stores a PAID record, moves it to
 * FULFILLED, tells Amazon the receipt is fulfilled, and then reports success or failure by sku.
 * All state is static, so each new instance replaces the activity, context, data source and
 * controller seen by every instance, and activate and deactivate open and close that shared data
 * source.
 */
package com.alnevia.crush.amazon.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.alnevia.crush.amazon.iap.AmazonIAPPurchaseDataSource.PurchaseStatus;
import com.alnevia.crush.billing.BillingController;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;

public class AmazonIAPManager  {

	private static final String TAG = "AmazonIAPManager"; 
	private static final String CONSUMED = "CONSUMED";
	private static final String REMAINING = "REMAINING";
	private static Context context = null;
	
	private static AppActivity mActivity = null;
	
	/**
	 * Local store of receipt id, user id and status; it is created by the constructor, opened by
	 * activate and closed by deactivate.
	 */
	private static AmazonIAPPurchaseDataSource dataSource = null;
	/**
	 * Copied from AppActivity when the constructor runs, so a controller assigned there later is
	 * not seen; while it is null every doCallback method does nothing.
	 */
	private static BillingController mBillingController = null;
	/**
	 * Set from user data, purchase and purchase-update responses; a FAILED or NOT_SUPPORTED user
	 * data response replaces it with null.
	 */
	private static String m_amazonUserId = "";
	private static String m_amazonMarketplace = "";
	
	/**
	 * mainActivity must not be null, because its application context is read at once to build the
	 * data source.
	 */
	public AmazonIAPManager(AppActivity mainActivity){
		mActivity = mainActivity;
		context = mActivity.getApplicationContext();
		dataSource = new AmazonIAPPurchaseDataSource(context);
		mBillingController = AppActivity.mBillingController;
	}
	
	public void setAmazonUserId(String newAmazonUserId, String newAmazonMarketplace){
		m_amazonUserId = newAmazonUserId;
		m_amazonMarketplace = newAmazonMarketplace;
	}
	
	/**
	 * Each doCallback method forwards its arguments unchanged to the BillingController; every call
	 * in this class passes false for onlyPurchaseOnce.
	 */
	public void doCallbackPurchaseSuccessSkus(String skus, boolean onlyPurchaseOnce){
		if (mBillingController != null)
			mBillingController.doCallbackPurchaseSuccessSkus(skus, onlyPurchaseOnce);
	}
	
	public void doCallbackPurchaseFailSkus(String skus, boolean onlyPurchaseOnce, String msg){
		if (mBillingController != null)
			mBillingController.doCallbackPurchaseFailSkus(skus, onlyPurchaseOnce, msg);
	}
	
	public void doCallbackSetupFail (){
		if (mBillingController != null)
			mBillingController.doCallbackSetupFail();
	}
	
	public void doCallbackQueryInventoryFail(String skus, String msg){
		if (mBillingController != null)
			mBillingController.doCallbackQueryInventoryFail(skus, msg);
	}
	
	/**
	 * Grants one consumable receipt and reports its sku. A null receipt is ignored with no
	 * callback. Any Throwable ends in a fail callback, including a NullPointerException from a
	 * null userData, which is raised in the record lookup and reported with the exception's
	 * message.
	 */
	public void handleConsumablePurchase(Receipt receipt, UserData userData) {		
		if (receipt != null){
			Log.d(TAG, "handleConsumablePurchase for sku:" + receipt.getSku());
			try {
				// True when a record for this receipt exists whose status is neither FULFILLED nor
				// UNAVAILABLE; Amazon is still told FULFILLED, but the game receives a failure
				// instead of a grant.
				if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {                
					// Call notifyFulfillment to set the purchase state to FULFILLED.
					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);			
					doCallbackPurchaseFailSkus(receipt.getSku(), false, "Amazon already finished this purchase!");				
				} else {
					try{
						// Stores a PAID record first, so the next step has a PAID record to move
						// to FULFILLED.
						createPurchase(receipt.getReceiptId(), userData.getUserId());
						
						// Amazon is notified only after the local status reaches FULFILLED; a
						// false result skips notifyFulfillment and reports failure for the sku.
						if (updatePurchaseStatus(
								receipt.getReceiptId(),
								PurchaseStatus.PAID,
								PurchaseStatus.FULFILLED)) {					
							Log.i(TAG, "Successfuly update purchase from PAID->FULFILLED for receipt id "
									+ receipt.getReceiptId());		
							PurchasingService.notifyFulfillment(receipt
									.getReceiptId(), FulfillmentResult.FULFILLED);	
							doCallbackPurchaseSuccessSkus(receipt.getSku(), false);
						} else {
							Log.w(TAG, "Failed to update purchase from PAID->FULFILLED for receipt id "
											+ receipt.getReceiptId() + ", Status already changed.");
							doCallbackPurchaseFailSkus(receipt.getSku(), false, "Amazon failed to update purchase from PAID->FULFILLED for sku " + receipt.getSku());
						}
					}catch(Throwable e){
						// Errors while creating or updating the record land here with a fixed
						// message, and notifyFulfillment is not called.
						Log.e(TAG, "Failed to grant consumable purchase, with error " + e.getMessage());
						doCallbackPurchaseFailSkus(receipt.getSku(), false, "Amazon failed to update purchase from PAID->FULFILLED for sku " + receipt.getSku());
					}								
				}                
			} catch (Throwable e) {
				Log.e(TAG, "error happend in handleConsumablePurchase" + e.getMessage());
				doCallbackPurchaseFailSkus(receipt.getSku(), false, e.getMessage());
			}
		}
	}
	
	/**
	 * Only CONSUMABLE receipts are processed; every other product type returns without any
	 * callback.
	 */
	public void handleReceipt(Receipt receipt, UserData userData) {
		switch (receipt.getProductType()) {		
		case CONSUMABLE:
			handleConsumablePurchase(receipt, userData);
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Only logs each returned sku and product; no callback reaches the BillingController on
	 * success.
	 */
	public void handleProductDataSuccess(ProductDataResponse response){
		Log.d(TAG, "handleProductDataSuccess called");
		if (response != null){
			final Map<String, Product> itemMap = response.getProductData();
			if (itemMap != null){
				final Set<String> itemKey = itemMap.keySet();
				for (Iterator<String> iterator = itemKey.iterator(); iterator.hasNext();) {
					final String sku = iterator.next();
										
					Log.d(TAG, "Item:" + sku + ", product=" + itemMap.get(sku));
				}
			}			
		}
	}

	public void handleProductDataFail(ProductDataResponse response) {
		Log.d(TAG, "handleProductDataFail called");
		if (response != null){
			final Map<String, Product> itemMap = response.getProductData();
			// Keys are joined directly, so skus a and b give "ab"; a null map still sends the fail
			// callback, with an empty sku string.
			String skus = "";
			if (itemMap != null){
				final Set<String> itemKey = itemMap.keySet();
				for (Iterator<String> iterator = itemKey.iterator(); iterator.hasNext();) {
					final String sku = iterator.next();
					skus = skus + sku;					
				}
			}
			
			Log.d(TAG, "handleProductDataFail skus = " + skus);
			
			doCallbackQueryInventoryFail(skus, "Amazon failed to get product data!");			
		}
	}

	/**
	 * Stores the buyer's user id and marketplace before the receipt is handled; the response must
	 * carry user data and a receipt.
	 */
	public void handlePurchaseSuccess(PurchaseResponse response){
		Log.d(TAG, "handlePurchaseSuccess called");
		if (response != null){
			setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());			
			
			Receipt receipt = response.getReceipt();
			
			switch(receipt.getProductType()){
			case CONSUMABLE:
				handleConsumablePurchase(receipt, response.getUserData());
				break;
			default:
				break;			
			}
		}
	}
	
	public void handlePurchaseFail(PurchaseResponse response) {
		Log.d(TAG, "handlePurchaseFail called");
		if (response != null) {							
			// The sku stays empty when the response has no receipt.
			String sku = "";
			if (response.getReceipt() != null)
				sku = response.getReceipt().getSku();
			
			doCallbackPurchaseFailSkus(sku, false, "Amazon failed to complete the purchase process!");			
		}
	}
	
	public void handlePurchaseUpdatesSuccess(PurchaseUpdatesResponse response){
		Log.d(TAG, "handlePurchaseUpdateSuccess called");
		// Keep the Amazon user id in sync with the restored purchases.
		setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
		
		// An empty receipt list sends a success callback with an empty sku string; otherwise each
		// consumable receipt gets its own callback from handleConsumablePurchase.
		if (response.getReceipts().size() <= 0){
			doCallbackPurchaseSuccessSkus("", false);
		}
		else{
			for(Receipt receipt : response.getReceipts()){	
				switch(receipt.getProductType()){
				case CONSUMABLE:
					handleConsumablePurchase(receipt, response.getUserData());
					break;
				default:
					break;			
				}			
			}
		}		
	}
	
	public void handlePurchaseUpdatesFail(PurchaseUpdatesResponse response){
		Log.d(TAG, "handlePurchaseUpdateFail called");
		
		if (response != null){					
			// Every sku is followed by a comma, so receipts for a and b give "a,b,"; with no
			// receipts the string is empty.
			String sku = "";
			for(Receipt receipt : response.getReceipts()){
				sku += receipt.getSku();
				sku += ",";
			}
			
			doCallbackPurchaseFailSkus(sku, false, "Amazon failed to complete the purchase process!");		
		}
	}
	
  /**
   * Closes the shared data source that the receipt handlers read and write; activate reopens it.
   */
  public void deactivate() {
     dataSource.close();
  }
 
  public void activate() {
     dataSource.open();
  }

  private boolean verifyReceiptFromYourService(final String receiptId, UserData userData) {
	    return true; // Always accepts the receipt.
  }
  
  private boolean receiptAlreadyFulfilled(String receiptId, UserData userData) {
      PurchaseRecord receiptRecord = dataSource.getPurchaseRecord(receiptId,
              userData.getUserId());
      if (receiptRecord != null
              && PurchaseStatus.FULFILLED != receiptRecord.getStatus()
              && PurchaseStatus.UNAVAILABLE != receiptRecord.getStatus()            		
              ) {
          return true;
      }
      return false;
  }
  
  /**
   * Passes the expected current status and the new one to the data source; its boolean decides
   * between the success and fail callbacks in handleConsumablePurchase.
   */
  private boolean updatePurchaseStatus(String receiptId,
          PurchaseStatus fromStatus, PurchaseStatus toStatus) {
      return dataSource.updatePurchaseStatus(receiptId, fromStatus, toStatus);      
  }

  /**
   * Every new record starts as PAID.
   */
  private void createPurchase(String receiptId, String userId) {
      dataSource.createPurchase(receiptId, userId, PurchaseStatus.PAID);
  }
  
  /**
   * In memory representation of a purchase record.
   * 
   */
  public static class PurchaseRecord {
      /**
       * Mutable holder returned by the data source's getPurchaseRecord; only status is read in
       * this class.
       */
      private PurchaseStatus status;
      private String receiptId;
      private String userId;
      
      public PurchaseRecord() {
      }
      
      public PurchaseStatus getStatus() {
          return status;
      }
      public void setStatus(PurchaseStatus status) {
          this.status = status;
      }
      public String getReceiptId() {
          return receiptId;
      }
      public void setReceiptId(String receiptId) {
          this.receiptId = receiptId;
      }

      public String getUserId() {
          return userId;
      }

      public void setUserId(String userId) {
          this.userId = userId;
      }

  }    

}
