/*
 * Holds the values BillingService uses to bind the market's billing service, build its request
 * bundles and read its broadcasts. The two enums turn the market's integer codes into names. Their
 * constant order matters, because valueOf(int) maps a number to the constant at that position.
 */
package com.renvovia.plugin.billing.plugin;

/**
 * The words of the market's billing service (in-app billing, API version 2): how it is bound, the
 * keys of its requests and answers, and the codes it answers with.
 */
public class Consts {

    // The response codes the market gives, in the order of their numbers.
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps the number by position, so reordering the constants changes every meaning: 1 gives
         * RESULT_USER_CANCELED, while -1 or 7 both fall back to RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    // The states of an order, in the order of their numbers.
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps by position as well: 0 is PURCHASED and 2 is REFUNDED. An out-of-range number such
         * as 3 reads as CANCELED, which PurchaseDatabase counts as taking one item away.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * Sent in every request under API_VERSION.
     */
    public static final int BILLING_API_VERSION = 2;

    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // What the market broadcasts to the app
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * Extras of those broadcasts: the request id matched against mSentRequests, the response code
     * number, and the JSON order data.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    // The keys of a request and of its answer
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    /**
     * Keys read from the bundle that sendBillingRequest returns, not from the broadcasts.
     */
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

    /**
     * Values for BILLING_REQUEST, one for each BillingRequest subclass.
     */
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
}
