/*
 * Stand-in for Google Analytics v3 for Android, which no package registry serves: activityStart
 * sends an app view named after the activity; activityStop counts the activity as gone.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;
    private int activeActivities = 0;

    private EasyTracker() {
        // The fixed id easy is used; the library reads ga_trackingId from the app's analytics.xml.
        super("easy");
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        activeActivities++;
        send(MapBuilder.createAppView().set("&cd", activity.getClass().getCanonicalName()).build());
    }

    public void activityStop(Activity activity) {
        activeActivities--;
    }

    public int getActiveActivities() {
        return activeActivities;
    }
}
