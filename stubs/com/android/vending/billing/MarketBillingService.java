/*
 * Stand-in for Google Play's billing service (the market app's side of in-app billing, API
 * version 2), which can't be had here. It answers unpaid: billing is supported, a purchase request
 * gets its response code and stays pending, never PURCHASED, and a restore finds nothing. Only a
 * test's own call, completePurchase or giveOwnedItem, makes the user own an item. The start and the
 * tests make it the service that the app binds, as the device's part.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int PURCHASED = 0;

    private final Context context;
    private final Set<String> owned = new LinkedHashSet<String>();
    private final Map<String, String> pendingPurchases = new HashMap<String, String>();
    private long lastRequestId = 0;

    public MarketBillingService(Context context) {
        this.context = context;
    }

    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(method)) {
            pendingPurchases.put(request.getString("ITEM_ID"), packageName);
            // Google Play also returns a PURCHASE_INTENT for the buy screen; this bundle holds
            // only the code and the request id.
            response.putLong("REQUEST_ID", sendResponseCode(packageName));
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            if (!owned.isEmpty()) {
                sendOrders(packageName, owned.toArray(new String[0]));
            }
            response.putLong("REQUEST_ID", sendResponseCode(packageName));
        } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }

    /** A test's call: the user pays for a requested item; false when none was requested. */
    public boolean completePurchase(String productId) {
        String packageName = pendingPurchases.remove(productId);
        if (packageName == null) {
            return false;
        }
        owned.add(productId);
        sendOrders(packageName, productId);
        return true;
    }

    /** A test's call: the user owns an item from before, which a restore finds. */
    public void giveOwnedItem(String productId) {
        owned.add(productId);
    }

    private long sendResponseCode(String packageName) {
        long requestId = ++lastRequestId;
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", RESULT_OK);
        context.sendBroadcast(intent);
        return requestId;
    }

    private void sendOrders(String packageName, String... productIds) {
        try {
            JSONArray orders = new JSONArray();
            for (String productId : productIds) {
                orders.put(new JSONObject().put("packageName", packageName).put("productId", productId)
                        .put("purchaseState", PURCHASED).put("purchaseTime", System.currentTimeMillis()));
            }
            Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName);
            intent.putExtra("inapp_signed_data", new JSONObject().put("orders", orders).toString());
            // Orders are broadcast directly, without IN_APP_NOTIFY, a notification id, or an
            // inapp_signature extra, all of which Google Play uses.
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
