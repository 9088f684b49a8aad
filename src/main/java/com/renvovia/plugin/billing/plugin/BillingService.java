/*
 * Sends in-app billing requests to the market's billing service and routes its answers to
 * ResponseHandler. setContext must run first, because it keeps the context and registers
 * mMarketReceiver, and every later request and broadcast depends on both. Each public entry point
 * builds a BillingRequest and calls runRequest. That sends the request over the bound
 * IMarketBillingService, or starts a bind and queues it in mPendingRequests until
 * onServiceConnected drains the queue. A request that gets an id waits in mSentRequests until a
 * RESPONSE_CODE broadcast names that id, while PURCHASE_STATE_CHANGED broadcasts carry order JSON
 * that purchaseStateChanged reads and stores.
 */
package com.renvovia.plugin.billing.plugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.renvovia.plugin.billing.plugin.Consts.PurchaseState;
import com.renvovia.plugin.billing.plugin.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the market's billing service: binds it, sends the requests, and hands the answers that
 * the market broadcasts later to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    /**
     * Application context from setContext; it is null until then, so setContext must come before
     * any request.
     */
    private Context mContext;
    /**
     * Proxy to the market's service, null while unbound, after a disconnect, or after a
     * RemoteException in run; runRequest checks it to choose between sending now and binding
     * first.
     */
    private IMarketBillingService mService;
    /**
     * Requests waiting for the binding, sent first-in first-out by onServiceConnected.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Sent requests keyed by the id the market returned, so a later RESPONSE_CODE broadcast can
     * find its request; an entry leaves only when that broadcast arrives.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /** One request to the market; sent at once when the service is bound, otherwise after binding. */
    abstract class BillingRequest {
        protected long mRequestId;

        /**
         * Returns true when the request was sent, or queued behind a bind that started. Returns
         * false when the send failed or bindService returned false or threw. A second request made
         * while a bind is pending calls bindService again and joins the same queue.
         */
        boolean runRequest() {
            if (mService != null) {
                return run();
            }
            if (bindToMarketBillingService()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean run() {
            // Every request carries the method name, API version 2 and the app's package name;
            // subclasses add their own keys in addParams.
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method());
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            try {
                Bundle response = mService.sendBillingRequest(request);
                // A code number outside the enum's range becomes RESULT_ERROR through
                // ResponseCode.valueOf.
                ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
                // The id is -1 when the answer holds none; such a request is not stored, so no
                // later broadcast can reach it.
                mRequestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
                if (mRequestId >= 0) {
                    mSentRequests.put(mRequestId, this);
                }
                // responseReceived handles the code returned synchronously here; a RESPONSE_CODE
                // broadcast for the same id reaches responseCodeReceived later.
                responseReceived(responseCode);
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "the market's billing service went away", e);
                // Clearing the proxy makes the next runRequest bind again instead of calling a
                // dead binder.
                mService = null;
                return false;
            }
        }

        /**
         * The value put under BILLING_REQUEST, one of the method constants in Consts.
         */
        abstract String method();

        /**
         * Hook for request-specific keys; the base request adds none.
         */
        void addParams(Bundle request) {
        }

        /** The answer that comes back with the request itself. */
        void responseReceived(ResponseCode responseCode) {
            // Only a non-OK immediate code is passed on; an OK one waits for the RESPONSE_CODE
            // broadcast, which calls responseCodeReceived with its own code.
            if (responseCode != ResponseCode.RESULT_OK) {
                responseCodeReceived(responseCode);
            }
        }

        /** The market's response code for this request. */
        void responseCodeReceived(ResponseCode responseCode) {
        }
    }

    /**
     * Its answer is final with the request, so it overrides responseReceived, and any later
     * broadcast reaches the empty base responseCodeReceived.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mItemType;

        CheckBillingSupported(String itemType) {
            mItemType = itemType;
        }

        String method() {
            return Consts.CHECK_BILLING_SUPPORTED;
        }

        @Override
        void addParams(Bundle request) {
            // A null item type leaves the key out, which is what the no-argument
            // checkBillingSupported sends.
            if (mItemType != null) {
                request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
            }
        }

        @Override
        void responseReceived(ResponseCode responseCode) {
            // Any code but RESULT_OK, including RESULT_ERROR from an unknown number, reports
            // billing as unsupported.
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        /**
         * Public, so an observer handed this request can read which product it was for.
         */
        public final String mProductId;
        private final String mProductType;
        private final String mDeveloperPayload;

        RequestPurchase(String productId, String productType, String developerPayload) {
            mProductId = productId;
            mProductType = productType;
            mDeveloperPayload = developerPayload;
        }

        String method() {
            return Consts.REQUEST_PURCHASE;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
            // The payload is optional; without it the key is absent from the bundle.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Carries no parameters; its own answer is only the response code passed to the observer.
     */
    public class RestoreTransactions extends BillingRequest {
        String method() {
            return Consts.RESTORE_TRANSACTIONS;
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** The market's broadcasts: the response code of a request, and the state of the orders. */
    private final BroadcastReceiver mMarketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default id of -1 never matches a key, because run stores only ids of 0 or more.
            if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                // remove rather than get, so each request hears its broadcast code once and then
                // leaves the map.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null) {
                    // A missing code extra gives -1, which valueOf turns into RESULT_ERROR.
                    request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
                }
            } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
        }
    };

    public void setContext(Context context) {
        // The application context ties the receiver and the binding to the app rather than to the
        // caller's lifetime.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(mMarketReceiver, filter);
    }

    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        // Setting the package limits the bind to the market app.
        intent.setPackage(Consts.MARKET_PACKAGE);
        try {
            // true only means binding has started; mService is set later, in onServiceConnected.
            return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "can't bind to the market's billing service", e);
            return false;
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // The loop rechecks mService because a RemoteException inside run clears it, and any
        // requests still queued then wait for the next connection.
        while (mService != null && !mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().run();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // Requests already sent stay in mSentRequests, and the next request binds again.
        mService = null;
    }

    /** Each order that the market reports is stored, then the observer hears of it. */
    private void purchaseStateChanged(String signedData) {
        try {
            // A malformed string or a missing field throws JSONException, which ends the loop;
            // orders before the bad one are already stored and reported.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Orders are stored and reported in array order; a missing purchaseTime gives 0, a
                // missing developerPayload gives null, and an unknown state number becomes
                // CANCELED.
                ResponseHandler.purchaseResponse(mContext, PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optLong("purchaseTime"),
                        order.has("developerPayload") ? order.getString("developerPayload") : null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "the market's purchase data can't be read", e);
        }
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported(null).runRequest();
    }

    public boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    /** Whether the request reached the market. */
    public boolean requestPurchase(String productId, String productType, String developerPayload) {
        // true also when the request was only queued behind a new bind; the purchase result comes
        // later through the observer.
        return new RequestPurchase(productId, productType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }
}
