/*
 * Test-side helpers shared by BillingTest and TTSTest. The expected order is prepare, then launch,
 * then exec calls. prepare resets the activity's static flags and binds a new
 * MarketBillingService. launch builds the activity and runs it to visible. exec calls the
 * activity's exec and idles the main looper so that posted results land. last, text and appView
 * read back what the plugins sent or what the activity shows.
 */
package com.bh.superflashcard.android.phonegap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bh.superflashcard.android.phonegap.ads.BHAds;
import com.android.vending.billing.MarketBillingService;
import com.renvovia.plugin.billing.plugin.Consts;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONTokener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device's part for the start and the tests: the folders a device has, the market's billing
 * service bound, and the activity launched as Android launches it.
 */
public class Device {
    /**
     * The app's package: used for the launch intent's class name, the data folder, and
     * BillingTest's full-app product id.
     */
    public static final String PACKAGE = "com.bh.superflashcard.cdl.android";

    /** Makes the device's folders and binds the market stand-in; returns the stand-in. */
    public static MarketBillingService prepare() {
        // a new process: the app's static state as it starts
        SuperflashcardActivity.isPaidApp = false;
        // These statics outlive a test within the same class loader, so without this reset a
        // purchase or billing check in one test would carry into the next.
        SuperflashcardActivity.invokeString = "empty";
        SuperflashcardActivity.inAppBillingSupported = 0;
        SuperflashcardActivity.targetMarket = SuperflashcardActivity.MARKET.GOOGLE;
        BHAds.canShowAds = true;
        new File("/data/data/" + PACKAGE).mkdirs();
        new File("/mnt/sdcard").mkdirs();
        // Each call makes a fresh service with nothing owned or pending, so purchases never carry
        // over between tests.
        MarketBillingService market = new MarketBillingService(RuntimeEnvironment.getApplication());
        bindMarket(market);
        return market;
    }

    /** Makes service the market's billing service that the app binds. */
    public static void bindMarket(IBinder service) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers a bindService for an intent matching this one (action plus market
        // package) with the given binder. A later call replaces the binder, which BillingTest uses
        // to swap in its recorder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), service);
    }

    /** Launches the app as the launcher does, or as a browser link (link not null) does. */
    public static ActivityController<SuperflashcardActivity> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(PACKAGE, SuperflashcardActivity.class.getName());
        if (link != null) {
            // A link turns the launcher intent into ACTION_VIEW with the URI as data; the explicit
            // class name keeps the target the same.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        ActivityController<SuperflashcardActivity> controller =
                Robolectric.buildActivity(SuperflashcardActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** What the page's cordova.exec(service, action, [args]) does; idles the main looper after it. */
    public static CallbackContext exec(SuperflashcardActivity activity, String service, String action,
            Object... args) throws Exception {
        // The arguments become a JSONArray in the order given, as the page's array would. The
        // returned context collects every result the plugin sends, including later ones.
        CallbackContext callbackContext = activity.exec(service, action, new JSONArray(Arrays.asList(args)));
        // Without this idle, results the plugin posts to the main thread would not yet be in the
        // context.
        shadowOf(Looper.getMainLooper()).idle();
        return callbackContext;
    }

    public static PluginResult last(CallbackContext callbackContext) {
        List<PluginResult> results = callbackContext.getResults();
        // Throws IndexOutOfBoundsException when the plugin has sent nothing yet.
        return results.get(results.size() - 1);
    }

    /** A string the plugin sent, as the page reads it from the JSON message. */
    public static String text(PluginResult result) throws Exception {
        // The message is JSON text, so a string arrives quoted and nextValue unquotes it; any
        // other JSON value fails the cast.
        return (String) new JSONTokener(result.getMessage()).nextValue();
    }

    public static WebView appView(SuperflashcardActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the WebView to be the first child of the content view's first child; any other
        // layout fails the casts.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
