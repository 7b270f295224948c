/*
 * Connects in-app billing through an IabHelper to native game code, reporting outcomes through the
 * native callback methods, each posted to the GL thread via the activity. init must run first; its
 * asynchronous setup sets the shared setup flag, and checkConditionAllowed refuses requests until
 * setup has succeeded and while an inventory query or purchase is in flight. checkItemsPurchase
 * records the comma-separated SKUs that later purchaseItem calls must belong to, queries
 * inventory, and consumes owned items found there. Each purchase carries a developer payload from
 * createPayLoad marking it purchase-once or multi; purchase-once items are reported without
 * consuming, while others are consumed and reported when consumption finishes. All flags and the
 * SKU list are static, so every instance shares them.
 */
package com.alnevia.crush.billing;

import android.os.Handler;
import android.util.Log;

import com.alnevia.crush.analytics.AnalyticsFlurryController;
import com.alnevia.crush.util.IabHelper;
import com.alnevia.crush.util.IabResult;
import com.alnevia.crush.util.Inventory;
import com.alnevia.crush.util.Purchase;
import com.match3game.crush.applerevel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class BillingController {
	private static final String TAG = "BillingController";
	private static final String PURCHASE_ONCE_PREFIX = "purchase_once_";
	private static final String PURCHASE_MULTI_PREFIX = "purchase_multi_";
	private static final int BILLING_REQUEST = 10001;
	/**
	 * Replaced by checkItemsPurchase with the fixed-size list from Arrays.asList. purchaseItem
	 * accepts only SKUs in it, and the inventory listener iterates it, so before any query it is
	 * empty and every purchaseItem call fails with no_item_find.
	 */
	private static List<String> skuList = new ArrayList<String>();
	/**
	 * Set true only by a successful setup callback and false by an exception in setup;
	 * checkConditionAllowed rejects every request while it is false.
	 */
	private static Boolean mSetupDone = false;
	/**
	 * Busy flags set before an asynchronous helper call and cleared first thing in the matching
	 * listener, so only one query or purchase runs at a time.
	 */
	private static Boolean mIsGettingInventory = false;
	private static Boolean mIsPurchasingItem = false;
	/**
	 * The last requested SKU string, kept because failure paths in the listeners use it to name
	 * the items in native callbacks.
	 */
	private static String mCurrentPurchaseSkus = "";
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of whichever thread
	 * first initializes this class.
	 */
	private static Handler mHandler = new Handler();
	
	private IabHelper mHelper = null;
	private AppActivity mActivity = null;

	public void init(AppActivity activity,IabHelper helper)
	{
		mHelper = helper;
		mActivity = activity;

		// Setup is posted rather than run directly, so init returns before startSetup begins and
		// the setup flag is still false right after init.
		mHandler.post( new Runnable() {
			@Override
			public void run() { 
				try {
					if ( mHelper != null ) {
						// IAP Setup.
						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		                    @Override
		                    public void onIabSetupFinished(IabResult result) {
		                    	Log.d(TAG, "IAPSetup finished.");
		                        // Have we been disposed of in the meantime? If so, quit.
		                        if (!result.isSuccess() || mHelper == null) {
		                        	doCallbackSetupFail();
		                        }
		                        else {
		                        	mSetupDone = true;
		                        	Log.d(TAG, "IAPSetup successful.");
		                        }
		                    }
		                });
					}
				}
				catch (Exception e ) {
					// An exception thrown by startSetup itself only logs; no native callback is
					// sent on this path.
					Log.d(TAG,"IAPSetup Failed");
					e.printStackTrace();
					mSetupDone = false;
				}

			};
		} );
	}


	/*
	    BillingController JNI Export Implementation
	 */

    public void doCallbackPurchaseSuccessSkus( final String skus, final boolean onlyPurchaseOnce )
    {
		// Hops to the GL thread so the native handler runs there rather than on the billing
		// listener's thread.
		mActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				callbackPurchaseSuccessSkus(skus,onlyPurchaseOnce);
			}
		});
    }

    public void doCallbackPurchaseFailSkus( final String skus, final boolean onlyPurchaseOnce, final String msg )
    {
        mActivity.runOnGLThread(new Runnable() {
            public void run()
            {
                callbackPurchaseFailSkus(skus,onlyPurchaseOnce, msg);
            }
        });
    }


	public void doCallbackSetupFail()
	{
		mActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				callbackSetupFail();
			}
		});
	}


	public void doCallbackQueryInventoryFail(final String skus, final String msg)
	{
		mActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				callbackQueryInventoryFail(skus,msg);
			}
		});
	}

    /**
     * The skus argument is not consulted. Example: after setup succeeds and a purchase is
     * launched, any call returns false until mPurchaseFinishedListener clears mIsPurchasingItem.
     */
    public  Boolean checkConditionAllowed(String skus)
    {
    	Boolean result = true;
    	
    	if ( !mSetupDone )
    	{
    		result = false;
    	}
    	else
    	{
	    	if ( mIsGettingInventory )
	    	{
	    		result = false;
	    	}
	    	
	      	if ( mIsPurchasingItem )
	    	{
	    		result = false;
	    	}
    	}
    	
    	return result;  
    }
    
    public void  checkItemsPurchase(String skus)
    {
    	if ( !checkConditionAllowed(skus) )
    	{
        	// A refused query is reported with the action_cancel text, not a query error message.
        	doCallbackQueryInventoryFail(skus,mActivity.getString(R.string.action_cancel));
    		return;
    	}
    	
    	// Example: "coins,gems" gives ["coins","gems"]; spaces are not trimmed, so "coins, gems"
    	// yields " gems", which no SKU will match.
    	String[] skuStrs = skus.split(",");
    	skuList = Arrays.asList(skuStrs);
    	// Set before the asynchronous call so requests arriving before the listener runs are
    	// rejected.
    	mIsGettingInventory = true;
    	mCurrentPurchaseSkus = skus;
        
        try
        {
    		// Get current inventory. 
    		mHelper.queryInventoryAsync( true, skuList, mGotInventoryListener );
        }
        catch ( Exception e )
        {
        	doCallbackQueryInventoryFail(skus,mActivity.getString(R.string.action_cancel));
        }
    }

    // In-app purchase; items bought with onlyPurchaseOnce are not consumed
    public void  purchaseItem(String sku, boolean onlyPurchaseOnce)
    {
    	if ( !checkConditionAllowed(sku) )
    	{
         	doCallbackPurchaseFailSkus(sku,false,mActivity.getString(R.string.action_cancel));
    		return;
    	}
    	
    	// A purchase needs a prior checkItemsPurchase whose list included this SKU; failures here
    	// always report onlyPurchaseOnce as false.
    	if ( skuList.isEmpty() || !skuList.contains(sku) )
    	{
         	doCallbackPurchaseFailSkus(sku,false,mActivity.getString(R.string.no_item_find));
    		return;
    	}
    	
    	mCurrentPurchaseSkus = sku;
	    purchaseItem(sku,"inapp",onlyPurchaseOnce);
    }
    
    // Subscription purchase, always treated as purchase-once
    public void  purchaseItemSubscription(String sku)
    {
    	if ( !checkConditionAllowed(sku) )
    	{
         	doCallbackPurchaseFailSkus(sku,false,mActivity.getString(R.string.action_cancel));
    		return;
    	}
    	
    	mCurrentPurchaseSkus = sku;
	    // Subscriptions skip the skuList check that in-app purchases need.
	    purchaseItem(sku,"subs",true);
    }

    
    private void purchaseItem(String sku,String skuType,boolean onlyPurchaseOnce)
    {
    	Log.d(TAG, "begin purchaseItem:"+sku);
    	
	    // The payload is built before the flow starts so the returned purchase can be matched by
	    // verifyDeveloperPayload.
	    String payLoad = createPayLoad(sku,onlyPurchaseOnce);

    	mIsPurchasingItem = true;   
    	
    	try {
    		// BILLING_REQUEST is both the activity request code here and the trailing number in
    		// the payload.
    		mHelper.launchPurchaseFlow(mActivity, sku, skuType, BILLING_REQUEST, mPurchaseFinishedListener, payLoad);
    	}
    	catch (Exception e) {
    		Log.d(TAG,e.getLocalizedMessage());
    		doCallbackPurchaseFailSkus(sku,false,mActivity.getString(R.string.action_cancel));
    	}
    }
    
    /**
     * Example: ("gems", false) gives "purchase_multi_gems_10001"; ("gems", true) gives
     * "purchase_once_gems_10001".
     */
    private String createPayLoad(String sku,boolean onlyPurchaseOnce )
    {
    	StringBuilder sb = new StringBuilder();
    	
    	if ( onlyPurchaseOnce )
    	{
    		sb.append(PURCHASE_ONCE_PREFIX);
    	}
    	else
    	{
    		sb.append(PURCHASE_MULTI_PREFIX);
    	}
    	
    	sb.append(sku);
    	sb.append("_");
    	sb.append(BILLING_REQUEST);
    	
    	return sb.toString();
    }
    
    
    /**
     * Accepts a payload only if it is non-empty, starts with either prefix, contains the returned
     * SKU and contains "10001". Example: SKU "gems" with payload "purchase_multi_gems_10001"
     * passes; any payload without a prefix fails, which the purchase listener reports as
     * auth_error.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
		String payLoad = p.getDeveloperPayload();
		boolean result = false;

		if ( payLoad != null && !payLoad.isEmpty() )
		{
			// Check Payload is created by us.
			if ( payLoad.startsWith(PURCHASE_ONCE_PREFIX) || payLoad.startsWith(PURCHASE_MULTI_PREFIX) )
			{
				String itemSku = p.getSku();
				
				// Check Sku in Item
				if ( payLoad.contains(itemSku) )
				{
					// Check Request Code in Item
					if ( payLoad.contains(String.valueOf(BILLING_REQUEST)) )
					{
						result = true;
					}
				}
			}
		}

        return result;
    }
    
	/**
	 * Called only after verifyDeveloperPayload has passed, so the payload is non-null here;
	 * returns true only for the once prefix.
	 */
	private boolean checkPurchaseOnce(Purchase p)
	{
		boolean result = false;

		if ( p.getDeveloperPayload().startsWith(PURCHASE_ONCE_PREFIX) )
		{
			result = true;
		}
		else if ( p.getDeveloperPayload().startsWith(PURCHASE_MULTI_PREFIX) )
		{
		}

		return result;
	}
    
    // Strips the trailing "(...)" part of the result message
    private String trimMsg( IabResult result )
    {
    	String resultStr = result.getMessage();
    	// Example: "Purchase failed (code 6)" becomes "Purchase failed " with the trailing space
    	// kept; a message without "(" is returned whole.
    	int index = result.getMessage().indexOf("(");
    	if ( index < 0 )
    	{
    		return resultStr;
    	}
    	return resultStr.substring(0, index);
    }


	/*
		Listener implement
	 */


    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(  IabResult result, Purchase purchase) 
        {
        	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Cleared before any early return, so new requests are allowed again even when the
            // helper was disposed.
            mIsPurchasingItem = false;
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) 
            {
            	return;
            }
            
           	if (result.isFailure()) {
           		// The message is the purchase_error_prefix text followed by the trimmed helper
           		// message; every failure path here reports onlyPurchaseOnce as false.
           		doCallbackPurchaseFailSkus(mCurrentPurchaseSkus,false,mActivity.getString(R.string.purchase_error_prefix)+trimMsg(result));
                return;
           	}

           	if (!verifyDeveloperPayload(purchase)) 
            {
           		doCallbackPurchaseFailSkus(mCurrentPurchaseSkus,false,mActivity.getString(R.string.auth_error));
                return;
            }

            Log.d(TAG, "Purchase successful.");

            
            // Purchase successful. consume automatically
            
            if ( checkPurchaseOnce(purchase) )
            {
            	// Purchase Only Once , not comsume
            	String sku = purchase.getSku();
            	mCurrentPurchaseSkus = sku;
            	
            	doCallbackPurchaseSuccessSkus(sku,true);
            	
            	return;
            } 
            else
            {	                	
            	// Will consume automatically
	        	List<Purchase> purchaseList = new ArrayList<Purchase>();
	        	purchaseList.add(purchase);

	        	try
	        	{
	        		mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
	        	}
	        	catch ( Exception e )
	        	{
	            	doCallbackPurchaseFailSkus(mCurrentPurchaseSkus,false,mActivity.getString(R.string.consume_error));
	        	}
            }
        }
    };


    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Log.d(TAG, "Query inventory finished.");

        	// Cleared before the disposal check, for the same reason as in the purchase listener.
        	mIsGettingInventory = false;
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) 
            {
            	return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                doCallbackQueryInventoryFail(mCurrentPurchaseSkus,mActivity.getString(R.string.query_inventroy_error)+trimMsg(result));
                
                return;
            }

            Log.d(TAG, "Query inventory was successful.");   
            

            List<Purchase> purchaseList = new ArrayList<Purchase>();
            List<Purchase> consumeList = new ArrayList<Purchase>();

            // every owned item of the queried skus is consumed
            for ( String sku : skuList )
            {
                if ( inventory.hasPurchase(sku) )
                {
                    Purchase p = inventory.getPurchase(sku);
                    if ( p != null )
                    {
                    	consumeList.add(p);
                    	
    					Map<String,String> paramMap = new HashMap<String,String>();
    					paramMap.put("Sku", p.toString());
    					// Each owned purchase found is also logged to analytics, with the
    					// purchase's toString as the Sku value.
    					AnalyticsFlurryController.logEvent("IAPInventoryConsume",paramMap);                    	
                    	
                        Log.d(TAG, "We have already purchase the item " + sku + ". Consuming it.");
                    }
                }
            }
            
        	if ( !purchaseList.isEmpty() )
        	{
        		StringBuilder sb = new StringBuilder();
        		int total = purchaseList.size();
        		
        		for ( int i = 0 ; i < total; ++i )
        		{
        			String sku = purchaseList.get(i).getSku();
        			
        			sb.append(sku);
        			
        			if ( i < total -1 )
        			{
        				sb.append(",");
        			}        			
        		}
        		
        		doCallbackPurchaseSuccessSkus(sb.toString(),true);
        	}
        	else if ( !consumeList.isEmpty() )
        	{
        		try
        		{
        			mHelper.consumeAsync(consumeList, mConsumeMultiFinishedListener);
        		}
        		catch ( Exception e )
        		{
                	// A consumption that cannot start is reported as a purchase failure with the
                	// literal text "Failed!".
                	doCallbackPurchaseFailSkus(mCurrentPurchaseSkus,false,"Failed!");
        		}
        	}
        	else
        	{        		
        		// With nothing owned, the query still ends in a success callback carrying an empty
        		// SKU string.
        		doCallbackPurchaseSuccessSkus("",false);
        	}
        }
    };
    
    private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

           	// if we were disposed of in the meantime, quit.
           	if (mHelper == null) 
           	{
            	return;          		
           	}  
           	
           	int total = 0;
           	StringBuilder sb = new StringBuilder();
           	
           	// total is the smaller of the two list sizes, so indexing both lists stays in bounds.
           	if ( purchases.size() > results.size() )
           	{
           		total = results.size();
           	}
           	else
           	{
           		total = purchases.size();
           	}

           	for ( int i = 0 ; i < total; ++i )
           	{
           		IabResult result = results.get(i);
           		
                // Only successful consumptions are listed. Example: purchases a, b, c all
                // succeeding give "a,b,c".
                if ( result.isSuccess() ) 
                {
                	String sku = purchases.get(i).getSku();
                	sb.append(sku);
                	
           			if ( i < total -1 )
           			{
           				sb.append(",");
           			}
                }
           	}

            String skus = sb.toString();
            Log.d(TAG,"Cunsume "+skus+" successful!");
            // Reported with onlyPurchaseOnce false even when no consumption succeeded and skus is
            // empty.
            doCallbackPurchaseSuccessSkus(skus,false);
        }
    };
    

    
	/**
	 * Implemented in native code and called here only through the do* wrappers, which run them on
	 * the GL thread.
	 */
	public native void  callbackPurchaseSuccessSkus( String itemSkus , boolean onlyPurchaseOnce );
	public native void  callbackPurchaseFailSkus( String itemSkus , boolean onlyPurchaseOnce, String msg );
	public native void  callbackSetupFail();
	public native void  callbackQueryInventoryFail(String skus,String msg);
}
