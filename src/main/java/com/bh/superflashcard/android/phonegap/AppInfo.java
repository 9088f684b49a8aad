/*
 * Holds the string keys shared by two stores: the launch counter and dates that the main activity
 * keeps in the default shared preferences, and the field names of the JSON object the plugin
 * returns to the page script for the invokeString action. Each constant is only a key; the values
 * live in preferences or in the activity's static fields.
 */
package com.bh.superflashcard.android.phonegap;

/**
 * Keys must stay the same across releases, since stored preferences are read back by these names
 * on later launches.
 */
public class AppInfo {
    
    // Install date in milliseconds (Java date object)
    public static final String TOKEN_INSTALL_DATE = "installDate";
    
    // first launch date in milliseconds (Java date object)
    public static final String TOKEN_FIRST_LAUNCH_DATE = "firstLaunchDate";
    
    // last launch date in milliseconds (Java date object)
    public static final String TOKEN_LAST_LAUNCH_DATE = "lastLaunchDate";
    
    // number of launches
    public static final String TOKEN_LAUNCH_NUM = "launchNum";
    
    // has voted
    public static final String TOKEN_VOTED = "voted";
    
    // main invoke string (used by the javascript)
    public final static String TOKEN_INVOKE_STRING = "invokeString";
    
    // main package name (used by the javascript)
    public final static String TOKEN_PACKAGE_NAME = "packageName";
    
    // purchase productId
    public final static String TOKEN_PURCHASE_PRODUCT_ID = "purchaseProductId"; 
    
    // multimedia downloaded
    public final static String TOKEN_MULTIMEDIA_DOWNLOADED = "multimediaDownloaded";
    
    // multimedia unzipped
    public final static String TOKEN_MULTIMEDIA_UNZIPPED = "multimediaUnzipped";
    
    // payment synchronized
    public final static String TOKEN_PAYMENT_SYNCHRONIZED = "paymentSynchronized";
    
    // the version name
    public final static String TOKEN_VERSION = "currentVersion";
    
    // inapp billing (android-marketplace) supported: 1 otherwise 0
    public final static String TOKEN_INAPP_BILLING_SUPPORTED = "inappBillingSupported";
    
    // tts supported
    public final static String TOKEN_TTS_SUPPORTED = "ttsSupported";
    
}
