/*
 * Drives the billing plugin through the activity's exec path against the in-process
 * MarketBillingService, checking the JSON events the page receives and the paid state the app
 * keeps. setUp resets the app's static flags and binds the market before launching the activity,
 * so each test starts unpaid with billing unchecked. A test that needs another market rebinds
 * before its first billing call. A purchase only lands after completePurchase and an idle of the
 * main looper, because the orders reach the app as a broadcast that the looper has to deliver.
 */
package com.bh.superflashcard.android.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.renvovia.plugin.billing.plugin.CallbackBillingPlugin;
import com.renvovia.plugin.billing.plugin.Consts;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Buying this id is what the tests expect to set isPaidApp; any other id leaves it false.
     */
    private static final String APP_PURCHASE = Device.PACKAGE + ".buy_full";

    /**
     * This is the same object that Device.prepare bound, so completePurchase and giveOwnedItem
     * here change what the app's billing sees.
     */
    private MarketBillingService market;
    private SuperflashcardActivity activity;

    @Before
    public void setUp() {
        // prepare has to run before launch: it resets the static flags and binds the market before
        // the activity can reach it.
        market = Device.prepare();
        activity = Device.launch(null).get();
    }

    private CallbackContext billing(String action, Object... args) throws Exception {
        // Device.exec idles the main looper after the call, so any results the plugin has already
        // posted are in the returned context.
        return Device.exec(activity, "CallbackBillingPlugin", action, args);
    }

    /** The plugin answers with JSON text, which the page parses. */
    private static JSONObject message(PluginResult result) throws Exception {
        // Device.text first unquotes the JSON string literal, and its contents are then parsed as
        // an object; a message that is not a JSON string fails there.
        return new JSONObject(Device.text(result));
    }

    @Test
    public void billingSupportIsCheckedOnFirstUse() throws Exception {
        // The first billing call starts the support check. Its outcome shows up both in the static
        // flag and in the JSON that BHPlugins' invokeString returns, where 1 means supported.
        billing("getPurchasedItems");
        assertEquals(1, SuperflashcardActivity.inAppBillingSupported);
        JSONObject info = new JSONObject(Device.last(Device.exec(activity, "BHPlugins", "invokeString")).getMessage());
        assertEquals(1, info.getInt("inappBillingSupported"));
    }

    @Test
    public void buyIdsAreInAppItemsAndOthersSubscriptions() throws Exception {
        final Map<String, String> itemTypes = new HashMap<String, String>();
        // A recorder that notes the item type of each REQUEST_PURCHASE and then forwards the
        // request to the bound market, so the app's requests are still answered.
        Device.bindMarket(new IMarketBillingService.Stub() {
            public Bundle sendBillingRequest(Bundle request) {
                if (Consts.REQUEST_PURCHASE.equals(request.getString(Consts.BILLING_REQUEST_METHOD))) {
                    itemTypes.put(request.getString(Consts.BILLING_REQUEST_ITEM_ID), request.getString(Consts.BILLING_REQUEST_ITEM_TYPE));
                }
                return market.sendBillingRequest(request);
            }
        });
        billing("requestPurchase", "deck_buy_1");
        billing("requestPurchase", "monthly");
        // The expected split: an id containing buy goes as inapp, and monthly goes as subs.
        assertEquals("inapp", itemTypes.get("deck_buy_1"));
        assertEquals("subs", itemTypes.get("monthly"));
    }

    @Test
    public void unpaidRequestGetsOnlyItsResponseCode() throws Exception {
        CallbackContext request = billing("requestPurchase", "deck_buy_1");
        List<PluginResult> results = request.getResults();
        // With no completePurchase there are exactly two results: first a kept NO_RESULT that
        // parks the callback, then the onRequestPurchaseResponse event, which also stays open for
        // a later state change.
        assertEquals(PluginResult.Status.NO_RESULT, results.get(0).getStatus());
        assertTrue(results.get(0).getKeepCallback());
        assertEquals(2, results.size());
        JSONObject response = message(results.get(1));
        assertEquals("onRequestPurchaseResponse", response.getString("event"));
        assertEquals("RESULT_OK", response.getString("responseCode"));
        assertEquals("deck_buy_1", response.getString("productId"));
        assertTrue(results.get(1).getKeepCallback());
        // Nothing is owned yet, so getPurchasedItems reports the status NO_RESULT inside its JSON
        // message.
        assertEquals("NO_RESULT", message(Device.last(billing("getPurchasedItems"))).getString("status"));
        // This returns false because pendingPurchases only holds ids that were requested.
        assertFalse(market.completePurchase("other_buy"));
    }

    @Test
    public void completedPurchaseOfTheAppMakesItPaid() throws Exception {
        CallbackContext request = billing("requestPurchase", APP_PURCHASE);
        assertTrue(market.completePurchase(APP_PURCHASE));
        // completePurchase has broadcast the order, and idling delivers it, adding a third result
        // to the request that is still open.
        shadowOf(Looper.getMainLooper()).idle();
        PluginResult last = Device.last(request);
        assertEquals(3, request.getResults().size());
        assertEquals("PURCHASED", message(last).getString("purchaseState"));
        // The PURCHASED event closes the callback, unlike the response-code event before it.
        assertFalse(last.getKeepCallback());

        // The purchase is also expected to persist: getPurchasedItems lists it with quantity 1,
        // isPaidApp is set, and the id is saved under purchaseProductId in the default
        // preferences.
        JSONObject owned = message(Device.last(billing("getPurchasedItems")));
        assertEquals("OK", owned.getString("status"));
        JSONArray items = owned.getJSONArray("result");
        assertEquals(APP_PURCHASE, items.getJSONObject(0).getString("productId"));
        assertEquals(1, items.getJSONObject(0).getInt("quantity"));
        assertTrue(SuperflashcardActivity.isPaidApp);
        assertEquals(APP_PURCHASE, PreferenceManager.getDefaultSharedPreferences(activity).getString("purchaseProductId", null));
    }

    @Test
    public void otherPurchaseIsASubscriptionAndLeavesTheAppUnpaid() throws Exception {
        billing("requestPurchase", "monthly");
        market.completePurchase("monthly");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("monthly", message(Device.last(billing("getPurchasedItems"))).getJSONArray("result")
                .getJSONObject(0).getString("productId"));
        // monthly completes the same way, but because it is not APP_PURCHASE, the app stays
        // unpaid.
        assertFalse(SuperflashcardActivity.isPaidApp);
    }

    @Test
    public void noMarketShowsTheBillingDialog() throws Exception {
        // Binding the billing action fails here, so the support check finds no market:
        // inAppBillingSupported stays 0 and the billing_not_supported_title alert appears.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
        billing("requestPurchase", "deck_buy_1");
        assertEquals(0, SuperflashcardActivity.inAppBillingSupported);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(com.bh.superflashcard.cdl.android.R.string.billing_not_supported_title), dialog.getTitle());
    }

    @Test
    public void restoreDatabaseRestoresOnce() throws Exception {
        // An item owned from before, so RESTORE_TRANSACTIONS makes the market broadcast it as a
        // PURCHASED order.
        market.giveOwnedItem("monthly");
        CallbackContext restore = billing("restoreDatabase");
        assertEquals(PluginResult.Status.NO_RESULT, restore.getResults().get(0).getStatus());
        // The first restore gives a kept NO_RESULT and then a closing OK.
        assertEquals(PluginResult.Status.OK, Device.last(restore).getStatus());
        assertFalse(Device.last(restore).getKeepCallback());

        CallbackContext again = billing("restoreDatabase");
        // The second restore is expected to answer OK at once in a single result, and the item is
        // not counted twice: one entry with quantity 1.
        assertEquals(1, again.getResults().size());
        assertEquals(PluginResult.Status.OK, Device.last(again).getStatus());
        JSONArray items = message(Device.last(billing("getPurchasedItems"))).getJSONArray("result");
        assertEquals(1, items.length());
        assertEquals(1, items.getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void writeLogAppendsALine() throws Exception {
        CallbackBillingPlugin.writeLog("first");
        CallbackBillingPlugin.writeLog("second");
        File log = new File(Environment.getExternalStorageDirectory(), "bhlog/log.txt");
        assertEquals("first\nsecond\n", Files.readString(log.toPath()));
    }
}
