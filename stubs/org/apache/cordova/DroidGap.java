/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: the activity that holds
 * the web view (appView) in a layout (root), shows the splash screen over the page, and hands the
 * page's cordova.exec calls to the plugins that res/xml/config.xml registers.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;

/**
 * appView is a plain WebView with no JavaScript bridge, so Java code calls exec directly. Plugins
 * get only the cordova field, where Cordova also hands them the web view. A service that
 * config.xml does not register makes Class.forName(null) throw, where Cordova answers the callback
 * with a class-not-found error.
 */
public class DroidGap extends Activity implements CordovaInterface {
    public static String TAG = "DroidGap";

    protected WebView appView;
    protected LinearLayout root;
    protected Dialog splashDialog;

    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private int callbackCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
    }

    public void init() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                removeSplashScreen();
            }
        });
        root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    /** Shows the splash screen for up to time ms (or until the page has loaded) and loads url. */
    public void loadUrl(String url, int time) {
        int splash = getIntent().getIntExtra("splashscreen", 0);
        if (splash != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(splash);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            splashDialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
            splashDialog.setContentView(image);
            splashDialog.setCancelable(false);
            splashDialog.show();
            appView.postDelayed(new Runnable() {
                public void run() {
                    removeSplashScreen();
                }
            }, time);
        }
        appView.loadUrl(url);
    }

    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
    }

    /** What the page's cordova.exec(service, action, args) reaches; the plugin is made once. */
    public CallbackContext exec(String service, String action, JSONArray args) throws Exception {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            plugin = (CordovaPlugin) Class.forName(Config.getPluginClass(service)).getDeclaredConstructor().newInstance();
            plugin.cordova = this;
            plugins.put(service, plugin);
        }
        CallbackContext callbackContext = new CallbackContext(service + (++callbackCount));
        plugin.execute(action, args, callbackContext);
        return callbackContext;
    }

    @Override
    public void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        removeSplashScreen();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }
}
