/*
 * Base class the app extends to hear billing results. ResponseHandler calls the package-private
 * post methods from whatever thread delivered the market's answer. Each post method wraps the
 * matching abstract callback in a Runnable and posts it to the Handler given at construction, so
 * callbacks run later on that Handler's thread, in the order they were posted.
 */
package com.renvovia.plugin.billing.plugin;

import android.app.Activity;
import android.os.Handler;

import com.renvovia.plugin.billing.plugin.BillingService.RequestPurchase;
import com.renvovia.plugin.billing.plugin.BillingService.RestoreTransactions;
import com.renvovia.plugin.billing.plugin.Consts.PurchaseState;
import com.renvovia.plugin.billing.plugin.Consts.ResponseCode;

/**
 * Hears the market's answers, which ResponseHandler hands on; each one runs on the handler's thread.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    /**
     * The activity argument is not kept; only the handler is used.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * quantity is the count PurchaseDatabase holds after this order, 0 once the item is no longer
     * owned; purchaseTime is 0 and developerPayload null when the order had none.
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /**
     * Called for a non-OK code returned with the request, or for the code the market broadcasts
     * later.
     */
    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * The arguments are final so the anonymous Runnable can capture them; the method returns
     * before the callback runs.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
