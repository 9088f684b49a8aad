/*
 * Static relay between BillingService and the one registered PurchaseObserver. Every method is
 * synchronized on the class, so registration and delivery never overlap. An answer is dropped when
 * no observer is registered, except in purchaseResponse, which stores the order first either way.
 */
package com.renvovia.plugin.billing.plugin;

import android.content.Context;

import com.renvovia.plugin.billing.plugin.BillingService.RequestPurchase;
import com.renvovia.plugin.billing.plugin.BillingService.RestoreTransactions;
import com.renvovia.plugin.billing.plugin.Consts.PurchaseState;
import com.renvovia.plugin.billing.plugin.Consts.ResponseCode;

/**
 * Passes the market's answers, which BillingService receives, to the registered PurchaseObserver.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any earlier observer; registering null stops delivery, but purchases are still
        // stored.
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    /**
     * The two overloads choose the observer callback by the request's static type.
     */
    static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    /** The purchase is stored before the observer hears of it. */
    static synchronized void purchaseResponse(Context context, PurchaseState purchaseState,
            String productId, long purchaseTime, String developerPayload) {
        // A database is opened and closed for each order, so nothing stays open between
        // broadcasts.
        PurchaseDatabase db = new PurchaseDatabase(context);
        int quantity = db.updatePurchase(productId, purchaseState);
        db.close();
        if (sPurchaseObserver != null) {
            // quantity is the count after the update, for example 1 for a product's first
            // PURCHASED order.
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
        }
    }
}
