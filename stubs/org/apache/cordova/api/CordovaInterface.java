/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: the members this app
 * calls. The activity that hosts the plugins.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
