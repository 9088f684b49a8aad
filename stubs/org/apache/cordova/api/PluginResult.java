/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: a plugin's answer, its
 * message kept as the JSON text that the page receives.
 */
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getStatus returns the enum here, while Cordova's returns an int ordinal from a longer Status
 * list, so the ordinals differ.
 */
public class PluginResult {
    public enum Status { NO_RESULT, OK, ERROR, INVALID_ACTION, JSON_EXCEPTION }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message == null ? null : JSONObject.quote(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
