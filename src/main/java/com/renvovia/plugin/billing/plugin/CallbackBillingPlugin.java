/*
 * Cordova plugin that links JavaScript calls to in-app billing. The first execute call builds the
 * purchase observer, the billing service, the purchase database and its cursor, then asks for
 * in-app and subscription support. It dispatches three actions. requestPurchase and
 * restoreDatabase store the callback id and return an open NO_RESULT, and the observer's
 * asynchronous callbacks send the real answer later. getPurchasedItems answers at once from the
 * cursor. checkPurchased copies the owned-item state into shared preferences and
 * SuperflashcardActivity.isPaidApp.
 */
package com.renvovia.plugin.billing.plugin;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.bh.superflashcard.android.phonegap.SuperflashcardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackBillingPlugin extends Plugin {
    private static final String TAG = "CallbackBillingPlugin";

    /**
     * Preference key for a finished restore. onRestoreTransactionsResponse sets it on RESULT_OK,
     * and restoreDatabase reads it to skip restoring again.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private BillingService mBillingService;
    private CallbackPurchaseObserver mCallbackPurchaseObserver;
    private PurchaseDatabase mPurchaseDatabase;
    private Cursor mOwnedItemsCursor;
    /**
     * Collects item ids reported as PURCHASED by onPurchaseStateChange.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    /**
     * Developer payload sent with each purchase request; nothing in this class assigns it, so it
     * stays null.
     */
    private String mPayloadContents = null;

    private String mSku;
    private String mItemName;    
    /**
     * Id of the JavaScript call that is still waiting for an answer. Each requestPurchase or
     * restoreDatabase call overwrites it, so only the most recent pending call gets answered.
     */
    private String _callbackId = null;
    
    /**
     * Plugin that purchase events answer to. startRequestingPurchase sets it, and
     * onPurchaseStateChange clears it after sending a final result.
     */
    private CallbackBillingPlugin _pluginReference = null;
    
    private boolean isBillingSupported = false;

    @Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {    	    	
    	Log.d(TAG, "CallbackBillingPlugin CALLED");
		// Setup runs once, guarded by the observer being null. The cursor is built in setupWidgets
		// before the observer is registered because the observer's callbacks requery
		// mOwnedItemsCursor.
		if(mCallbackPurchaseObserver == null) {
	        mCallbackPurchaseObserver = new CallbackPurchaseObserver(SuperflashcardActivity.eInstance.mHandler);
	        mBillingService = new BillingService();
	        mBillingService.setContext(SuperflashcardActivity.eInstance);
	
	        mPurchaseDatabase = new PurchaseDatabase(SuperflashcardActivity.eInstance);
			setupWidgets ();
	        ResponseHandler.register(mCallbackPurchaseObserver);
	        
	        // Checks in-app support first, then subscription support; each answer arrives in
	        // onBillingSupported.
	        mBillingService.checkBillingSupported();
	        
	        mBillingService.checkBillingSupported("subs");
		}
    	PluginResult result = null;
        try {
            if (action.equals("requestPurchase")) {
            	String productId = args.getString(0);
            	Log.d(TAG, "productId = " + productId);
            	_callbackId = callbackId;
            	// Any id containing "buy" is bought as "inapp", and all others as "subs". For
            	// example, "x.buy.full" goes to inapp and "x.monthly" goes to subs.
            	if(productId.indexOf("buy") >= 0){
            		result =_requestPurchase(productId, "inapp");
            	}else {
            		result =_requestPurchase(productId, "subs");
            	}
            } else if (action.equals("restoreDatabase")) {
            	Log.d(TAG, "restore database");
            	_callbackId = callbackId;
            	result = _restoreDatabase();
            } else if (action.equals("getPurchasedItems")) {
            	Log.d(TAG, "get purchased items");
            	result = _getPurchasedItems();
            } else {
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            
            result = new PluginResult(PluginResult.Status.ERROR);
        }
        return result;
    }
    
    public String getCallbackId() {
    	return _callbackId;
    }
    
    public void resetCallbackId() {
    	_callbackId = null;
    }
    
    //requestPurchase
    private PluginResult _requestPurchase(String productId, String productType)  {
    	PluginResult res = null;
    	
        try {
        	Log.d(TAG, "Request Purchase: " + productId);
        	startRequestingPurchase(productId, productType, this);
        	
        	// NO_RESULT with keepCallback leaves the JavaScript callback open so the observer can
        	// answer it later. This is returned even when the billing service refused the request
        	// and a dialog was shown instead.
        	res = new PluginResult(PluginResult.Status.NO_RESULT);
        	res.setKeepCallback(true);
        } catch (Exception e) {
        	res = new PluginResult(PluginResult.Status.ERROR, "Failed to start the purchase process");
        }
        return res;                  
    }

    //restoreDatabase
    private PluginResult _restoreDatabase(){  
    	PluginResult res;

        res = startRestoringDatabase();

        return res;            
    }

    //getOwnedItemsList
    private PluginResult _getPurchasedItems () {
    	
    	PluginResult res = null;
    	    	
    	// The response has the shape {"status":"OK","result":[...]}, or {"status":"NO_RESULT"}
    	// when the lookup returns null. Null comes from an empty table, a failed requery or a read
    	// error. Both cases use plugin status OK.
    	JSONObject oResult = new JSONObject();
    	
		try {
			JSONArray ownedItemArray = getPurchasedItems();
			if(ownedItemArray != null) {
				oResult.put("status", "OK");
		    	oResult.put("result", ownedItemArray);		
		    	res = new PluginResult(PluginResult.Status.OK, oResult.toString());
			} 
			else {    	
		    	oResult.put("status", "NO_RESULT");
		    	res = new PluginResult(PluginResult.Status.OK, oResult.toString());
			}

		} catch (Exception e) {
			res = new PluginResult(PluginResult.Status.ERROR, "Failed to get owned item list");
		}
    	return res;
    }

    /**
     * Only logs the event name; the JSONstring argument is not used.
     */
    private void fireJavaScriptEvent(String event, String JSONstring) {
    	Log.d(TAG, "[[[[[[[[["+event+"]]]]]]]]]");
    }
        
    private enum Managed { MANAGED, UNMANAGED }
    
    /**
     * The cursor is handed to the activity so the activity's lifecycle manages it. It is also kept
     * in a field so every later lookup can requery and reuse it.
     */
    private void setupWidgets() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();        
        mOwnedItemsCursor = cursor;
        SuperflashcardActivity.eInstance.startManagingCursor(mOwnedItemsCursor);
    }
    
    /**
     * Marks the app as paid when getPurchasedItem finds a matching owned id, and stores that id
     * under "purchaseProductId". When nothing matches, it neither resets isPaidApp nor removes a
     * stored id.
     */
    public void checkPurchased() {    	
		
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SuperflashcardActivity.eInstance);
        SharedPreferences.Editor editor = sharedPrefs.edit();

    	//check for paid app
        int result = 0;
        String productId = getPurchasedItem(SuperflashcardActivity.packageName);
        if(productId != null && productId.length() > 0) result++;
		
		if(result > 0)
			editor.putString("purchaseProductId", productId);

		if(result > 0)
    		SuperflashcardActivity.isPaidApp = true;
    	
        editor.commit();
    }
        
    
    /**
     * On the first run (flag false) it asks the service to restore transactions and returns an
     * open NO_RESULT, which onRestoreTransactionsResponse answers later. After a successful
     * restore it returns OK at once. A failed restore leaves the flag false, so the next call
     * tries again.
     */
    public PluginResult restoreDatabase(){        
    	SharedPreferences prefs = SuperflashcardActivity.eInstance.getPreferences(SuperflashcardActivity.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        PluginResult res = null;
		if(!initialized)
        {
        	// Restore database
            mBillingService.restoreTransactions();
            Log.d(TAG, "Restoring transactions");
            
            res = new PluginResult(PluginResult.Status.NO_RESULT);
        	res.setKeepCallback(true);
        }
        else {
        	res = new PluginResult(PluginResult.Status.OK);
        }

        return res;            
    }
    
    /**
     * The plugin reference is stored before the request so that observer callbacks can reply
     * through it. If requestPurchase returns false, the billing-not-supported dialog is shown
     * instead.
     */
    public void startRequestingPurchase(String productId, String productType, CallbackBillingPlugin pluginRef)
    {
    	_pluginReference = pluginRef;
    	
    	mSku = productId;
        if (!mBillingService.requestPurchase(mSku, productType, mPayloadContents)) {
        	SuperflashcardActivity.eInstance.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);        	
        }
    }
    
    public PluginResult startRestoringDatabase(){    
    	Log.d(TAG, "================Start restoring database===============");
    	return restoreDatabase();
    }
    
    public JSONArray getPurchasedItems() {
    	Log.d(TAG, "getPurchasedItems");

    	JSONArray result;
	    // Requery reloads the cursor from the database before each read; if it fails, the method
	    // returns null.
	    if (!mOwnedItemsCursor.requery())
	    {
	    	Log.d(TAG, "Failed to requery");
	        result = null;
	    }
	    else if (mOwnedItemsCursor.moveToFirst())
	    {
	    	Log.d(TAG, "getPurchasedItems count = " + Integer.toString(mOwnedItemsCursor.getCount()));
	    	try {
		        result = new JSONArray();
	    		
	    		while(mOwnedItemsCursor.isAfterLast() == false) {
	    			
	    			JSONObject orig = new JSONObject();
	    			
    				Log.d(TAG, "columnCount = "+Integer.toString(mOwnedItemsCursor.getColumnCount()));

	    			
	    			// Only the _id and quantity columns are copied, and _id is renamed. For
	    			// example, the row ("com.x.buy", 1) becomes
	    			// {"productId":"com.x.buy","quantity":1}.
	    			for (int i = 0; i < mOwnedItemsCursor.getColumnCount(); i++)
	    			{	
	    				
	    				Log.d(TAG, "columnName = "+mOwnedItemsCursor.getColumnName(i));
	    				if(mOwnedItemsCursor.getColumnName(i).equals("_id")) {
	    					orig.put("productId", mOwnedItemsCursor.getString(i));	    					
	    				} 
	    				else if(mOwnedItemsCursor.getColumnName(i).equals("quantity")) {
	    					orig.put("quantity", mOwnedItemsCursor.getInt(i));	
	    				}
	    			}
	    			result.put(orig);

	    			mOwnedItemsCursor.moveToNext();
	    		}	    	
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		result = null;
	    	}
	    }
	    else
	    {
	    	Log.d(TAG, "Failed to move to first");
	    	result = null;
	    }
    	
	    return result;
    }

    /**
     * Scans the owned rows and returns the first _id that either contains both
     * "com.bh.superflashcard" and "subscribe", or contains the given productId. Returns null if
     * nothing matches, the table is empty or the requery fails.
     */
    public String getPurchasedItem(String productId) {
    	Log.d(TAG, "getPurchasedItems");

    	String result = null;
	    if (!mOwnedItemsCursor.requery())
	    {
	    	Log.d(TAG, "Failed to requery");
	        result = null;
	    }
	    else if (mOwnedItemsCursor.moveToFirst())
	    {
	    	Log.d(TAG, "getPurchasedItems count = " + Integer.toString(mOwnedItemsCursor.getCount()));
	    	try {
		        JSONArray ja = new JSONArray();
	    		
	    		while(mOwnedItemsCursor.isAfterLast() == false) {
	    			
	    			JSONObject orig = new JSONObject();
	    			
    				Log.d(TAG, "columnCount = "+Integer.toString(mOwnedItemsCursor.getColumnCount()));

	    			
	    			for (int i = 0; i < mOwnedItemsCursor.getColumnCount(); i++)
	    			{	
		    			String productid = "";
	    				if(mOwnedItemsCursor.getColumnName(i).equals("_id")) {
	    					productid = mOwnedItemsCursor.getString(i);	
	    					// Both tests check substrings, not equality. For example, an argument
	    					// "a.b" matches the id "a.b.full", and any id containing both fixed
	    					// substrings matches whatever the argument is.
	    					if((productid != null && productid.contains("com.bh.superflashcard") && productid.contains("subscribe")) || (productid != null && productid.contains(productId))) {
		    					result = productid;
		    					return result;
	    					}
	    				} 
	    			}
	    			ja.put(orig);

	    			mOwnedItemsCursor.moveToNext();
	    		}	    	
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		result = null;
	    	}
	    }
	    else
	    {
	    	Log.d(TAG, "Failed to move to first");
	    }
    	
	    return result;
    }
    
    private void prependLogEntry(CharSequence cs) {
	}

	/**
	 * Builds the line "<b>product</b>: activity" as styled text and passes it to prependLogEntry.
	 */
	private void logProductActivity(String product, String activity) {
    	SpannableStringBuilder contents = new SpannableStringBuilder();
    	contents.append(Html.fromHtml("<b>" + product + "</b>: "));
    	contents.append(activity);
    	prependLogEntry(contents);
    }
    
    /**
     * Observer built on the activity's handler; ResponseHandler sends billing results to it once
     * it is registered in execute.
     */
    private class CallbackPurchaseObserver extends PurchaseObserver {
        public CallbackPurchaseObserver(Handler handler) {
            super(SuperflashcardActivity.eInstance, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            if (supported) {
            	isBillingSupported = true;
            	// Set to 1 when either the in-app check or the subscription check succeeds;
            	// nothing here sets it back.
            	SuperflashcardActivity.inAppBillingSupported = 1;
            } else {
            	Log.d(TAG, "In App Billing not supported");
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	fireJavaScriptEvent("onPurchaseStateChange", "");

            try {
            	JSONObject oResult = new JSONObject();
        		oResult.put("event", "onPurchaseStateChange");

            	Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

                if (developerPayload == null) {
                    logProductActivity(itemId, purchaseState.toString());
                } else {
                    logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
                }

                // Only PURCHASED adds to mOwnedItems. States other than these three leave
                // purchaseState out of the JSON.
                if (purchaseState == Consts.PurchaseState.PURCHASED) {
                        mOwnedItems.add(itemId);
                        oResult.put("purchaseState", "PURCHASED");
                }
                else if (purchaseState == Consts.PurchaseState.CANCELED) {
                	oResult.put("purchaseState", "CANCELED");
                } 
                else if (purchaseState == Consts.PurchaseState.REFUNDED) {
                	oResult.put("purchaseState", "REFUNDED");
                }
                
                // Requery first so that checkPurchased reads the updated database and isPaidApp
                // matches the new purchase.
                mOwnedItemsCursor.requery();
                checkPurchased();
                
                if(_pluginReference != null)
                {                	
	        		PluginResult res = new PluginResult(PluginResult.Status.OK, oResult.toString());
	        		// keepCallback false closes the JavaScript callback. The callback id and the
	        		// plugin reference are then cleared, so later events are not sent to the
	        		// closed callback.
	        		res.setKeepCallback(false);
	        		
	        		_pluginReference.success(res, _pluginReference.getCallbackId());
	        		_pluginReference.resetCallbackId();

	        		_pluginReference = null;

                }
            }
            catch(Exception e)
            {
            	
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	fireJavaScriptEvent("onRequestPurchaseResponse", "");
        	
        	try {
        		JSONObject oResult = new JSONObject();
        		oResult.put("event", "onRequestPurchaseResponse");

	            Log.d(TAG, request.mProductId + ": " + responseCode);
	            // Only RESULT_OK and RESULT_USER_CANCELED are passed through by name. Every other
	            // code is reported as RESULT_FAILED, and the actual code appears only in the log.
	            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	            	oResult.put("responseCode", "RESULT_OK");
	                Log.i(TAG, "purchase was successfully sent to server");
	                logProductActivity(request.mProductId, "sending purchase request");
	            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	            	oResult.put("responseCode", "RESULT_USER_CANCELED");
	                Log.i(TAG, "user canceled purchase");
	                logProductActivity(request.mProductId, "dismissed purchase dialog");
	            } else {
	            	oResult.put("responseCode", "RESULT_FAILED");
	                Log.i(TAG, "purchase failed");
	                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
	            }
	            
	            oResult.put("productId", request.mProductId);
	            
	            
	            if(_pluginReference != null)
	            {
	        		PluginResult res = new PluginResult(PluginResult.Status.OK, oResult.toString());
	        		// The callback stays open after this interim response; onPurchaseStateChange
	        		// sends the closing answer.
	        		res.setKeepCallback(true);
	        		
	        		_pluginReference.success(res, _pluginReference.getCallbackId());
	            }            	        	
        	}
        	catch(Exception e)
        	{        		
        	}
        }

        @Override	
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only RESULT_OK sets the flag and answers JavaScript. Any other code is only logged,
            // so the pending callback gets no reply here.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {

            	Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = SuperflashcardActivity.eInstance.getPreferences (SuperflashcardActivity.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                
	    		PluginResult res = new PluginResult(PluginResult.Status.OK);
	    		res.setKeepCallback(false);
	    		
	    		// Answers the outer plugin's current _callbackId, which a later requestPurchase
	    		// may have replaced.
	    		success(res, getCallbackId());
            } 
            else
            {
            	Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }
    
    //logging
    public static void writeLog(String string)
    {
    	// Appends the string plus a newline to bhlog/log.txt on external storage, creating the
    	// directory if needed; write errors are printed, not thrown.
    	File sdCard = Environment.getExternalStorageDirectory();
    	File dir = new File (sdCard.getAbsolutePath() + "/bhlog");
    	dir.mkdirs();
    	File file = new File(dir, "log.txt");
    	    	
    	try {
    	    // true to set append to file flag
    	    FileOutputStream fOut = new FileOutputStream(file, true);
    	    OutputStreamWriter myOutWriter = 
    	                                    new OutputStreamWriter(fOut);
    	    myOutWriter.append(string + "\n")	;
    	    myOutWriter.close();
    	    fOut.close();
    	}catch(Exception e){
    	    e.printStackTrace();
    	}
    	
    }
}
