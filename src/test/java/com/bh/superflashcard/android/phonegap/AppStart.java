/*
 * Robolectric run that launches the app as Android would and prints what it set up: name, version,
 * package, launch count, invoke string and the last URL the web view loaded. It asserts nothing.
 * The system property link is passed to Device.launch, and without it the launch carries no link.
 */
package com.bh.superflashcard.android.phonegap;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (here Robolectric) launches the app, from the launcher or from a browser link
 * given as -Dlink=..., and this prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Device.prepare();
        SuperflashcardActivity activity = Device.launch(System.getProperty("link")).get();
        System.out.println("app name: " + SuperflashcardActivity.appName + " " + SuperflashcardActivity.version
                + " (" + SuperflashcardActivity.packageName + ")");
        // The launch count lives in the default shared preferences under AppInfo.TOKEN_LAUNCH_NUM
        // and reads 0 if it was never set.
        System.out.println("launch count: " + PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(AppInfo.TOKEN_LAUNCH_NUM, 0));
        System.out.println("invokeString: " + SuperflashcardActivity.invokeString);
        System.out.println("loaded: " + shadowOf(Device.appView(activity)).getLastLoadedUrl());
    }
}
