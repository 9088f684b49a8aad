/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: one JavaScript callback.
 * What the plugin sends is kept in order, as the page would receive it.
 */
package org.apache.cordova.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every result is kept, even after one without keepCallback, while Cordova logs and drops a result
 * sent after the callback has finished.
 */
public class CallbackContext {
    private final String callbackId;
    private final List<PluginResult> results = new ArrayList<PluginResult>();

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public List<PluginResult> getResults() {
        return results;
    }

    public void sendPluginResult(PluginResult result) {
        results.add(result);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
