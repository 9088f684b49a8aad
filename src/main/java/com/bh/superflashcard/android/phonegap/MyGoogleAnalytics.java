/*
 * Sends one Google Analytics screen view through the default tracker each time the page script
 * calls it under the name "MyAnalytics".
 */
package com.bh.superflashcard.android.phonegap;

import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.apache.cordova.DroidGap;

public class MyGoogleAnalytics {
	protected DroidGap mGap;
	protected WebView mAppView;
	
	public MyGoogleAnalytics(DroidGap gap, WebView appView)
	{
		mAppView = appView;
		mGap = gap;
	}
	
	public void track(String strPage) 
	{
	     Tracker tracker = GoogleAnalytics.getInstance(mGap).getDefaultTracker();
		 
		 // The screen name joins app name, version and page: "Cards", "1.2" and "home" give
		 // "Cards/1.2/home", without the leading slash that onStart uses.
		 tracker.send(MapBuilder
	      .createAppView()
	      .set("&cd", SuperflashcardActivity.appName + "/" + SuperflashcardActivity.version + "/" + strPage)            
	      .build()
	     );

	    
	}
}
