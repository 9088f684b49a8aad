/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: the old-style plugin,
 * whose execute returns its result and which answers a callback later by its id.
 */
package org.apache.cordova.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * success reaches only callbacks that came through execute here, and drops an unknown id silently,
 * while Cordova sends the result to the web view by id.
 */
public abstract class Plugin extends CordovaPlugin {
    private final Map<String, CallbackContext> callbacks = new HashMap<String, CallbackContext>();

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        callbacks.put(callbackContext.getCallbackId(), callbackContext);
        PluginResult result = execute(action, args, callbackContext.getCallbackId());
        if (result != null) {
            callbackContext.sendPluginResult(result);
        }
        return true;
    }

    public void success(PluginResult result, String callbackId) {
        CallbackContext callbackContext = callbacks.get(callbackId);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(result);
        }
    }
}
