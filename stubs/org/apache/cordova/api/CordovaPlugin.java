/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: the members this app
 * calls. A plugin that the page's JavaScript calls through cordova.exec.
 */
package org.apache.cordova.api;

import org.json.JSONArray;

/**
 * Cordova's execute is not abstract and returns false by default.
 */
public abstract class CordovaPlugin {
    public CordovaInterface cordova;

    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext);

    public void onDestroy() {
    }
}
