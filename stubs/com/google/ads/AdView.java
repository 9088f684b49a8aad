/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no package registry serves: a plain
 * banner that asks no ad server; it keeps the request it was given.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdRequest request;
    private boolean destroyed = false;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setBackgroundColor(Color.DKGRAY);
        setMinimumHeight(adSize.getHeight());
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** An ad has been requested and the banner is not destroyed. */
    public boolean isReady() {
        // True as soon as loadAd runs; the SDK's AdView is ready only once an ad arrives.
        return request != null && !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
