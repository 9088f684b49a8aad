/*
 * Hosts the Cordova web view of the flashcard app and wires native services into it. onCreate runs
 * in a fixed order: it publishes itself and several static fields, copies bundled databases into
 * the app's databases folder, records launch statistics, binds the ads, toast and analytics
 * objects for the page script, and only then loads the start page. Broadcasts show, hide or remove
 * the AdMob banner, and the activity listens for them only while resumed. Analytics sessions
 * follow onStart and onStop.
 */
package com.bh.superflashcard.android.phonegap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.bh.superflashcard.android.phonegap.ads.BHAdMob;
import com.bh.superflashcard.android.phonegap.ads.BHAds;
import com.bh.superflashcard.cdl.android.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.renvovia.plugin.billing.plugin.CallbackBillingPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.Config;
import org.apache.cordova.DroidGap;

/**
 * BHPlugins and MyGoogleAnalytics read the static fields here, so each holds one value for the
 * whole process, set by the last activity that ran onCreate.
 */
public class SuperflashcardActivity extends DroidGap {
	// This is where you specify which "market" (Amazon, Google, or Playbook) 
	public static MARKET targetMarket = MARKET.GOOGLE;
	
	/**
	 * When true, no ad flag is set, no broadcast receiver is registered and the banner is never
	 * added to the layout.
	 */
	public static boolean isPaidApp = false;
	// InvokeString is set when the activity is being reinitialized by a browser
	public static String invokeString = "empty";
	public static String version = "Unknown";
	public static String appName;
	public static String packageName = "";
	/**
	 * Null until the createDir plugin action sets it; from then on it always ends in a slash.
	 */
	public static String storageDirectory = null;
	public static int inAppBillingSupported = 0;
	public static int ttsSupported = 0;
	
	public static SuperflashcardActivity eInstance;
	public Handler mHandler;
	
	private AdView admobAdView;
	
	Set<String> keyWords= new HashSet<String>();
	
	/** App's Icons */
	public static int getCloseIcon() {
		return R.drawable.bhclose;
	}
	
	public static int getNotificationIcon() {
		return R.drawable.notification;
	}
	
	/**
	 * Cancels every notification this app has shown; it runs when the activity restarts after a
	 * stop and when it is destroyed.
	 */
	private void clearNotification() {
	  NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	  mNotificationManager.cancelAll();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // init sets up appView and root in DroidGap, and the interface bindings and banner below use
	  // both.
	  super.init();
	  
	  GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
	  
	  eInstance = this;
	  mHandler = new Handler(); 
   
	  
	  if (!isPaidApp)
	  { 
		  BHAds.canShowAds = true;
	  }
	  
	  Resources appR = this.getContext().getResources();
	  // Looks up app_name by resource name in the running package, so each build's own string is
	  // used.
	  CharSequence txt = appR.getText(appR.getIdentifier("app_name","string",this.getContext().getPackageName()));
	  appName = txt.toString();
	  packageName = getPackageName();
	  
	  // packageName must be set before this call, because the database copy builds its target path
	  // from it.
	  prepareDatabase();
	  setAppInfo();

   	  // Create our available BHAds
      BHAds bhAds = new BHAdMob(this, appView);
      // Create an ad.
      if (targetMarket != MARKET.AMAZON) {
    	  // Every market except Amazon gets a banner view, created hidden. It joins the layout
    	  // only on Google and stays GONE until a SHOW_AD_BANNER broadcast arrives.
    	  admobAdView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	  admobAdView.setVisibility(View.GONE);
      }
      
      // And tell the appview to add the javascript interface.
      appView.addJavascriptInterface(bhAds, "BHAds");
      
      // Create our BHToast implementation of the javascript interface
      BHToast toaster = new BHToast(this, appView);
      // ...and tell it to the appview
      appView.addJavascriptInterface(toaster, "BHToast");
      
      // Create our analytics implementation of the javascript interface
      MyGoogleAnalytics analytics = new MyGoogleAnalytics(this, appView);
      // ...and tell it to the appview
      appView.addJavascriptInterface(analytics, "MyAnalytics");


      try {
	      // versionName comes from the manifest; a missing package keeps the default "Unknown".
	      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	  } catch (PackageManager.NameNotFoundException e) {
	      version = "Unknown";
	  }
	      
      String urlSpecifier = "";
      // Verify if the activity has been reinizialized by a broswer
      try {
          Intent intent = getIntent();
          Uri browserUri = intent.getData();
      
    // Only a launch through a URI sets invokeString, to its still-encoded query; otherwise it
    // keeps "empty".
    if (browserUri != null) {
    	// Get the InvokeString
        invokeString = browserUri.getEncodedQuery();
        
        //here we need to check for the csShare 
        int index = browserUri.toString().indexOf("csShare=");
        if (index > 0) {
	        Log.i(TAG, "url to load: " +  browserUri.toString());
	        urlSpecifier = "#csShare=" + browserUri.toString().split("csShare=")[1];
	        urlSpecifier = urlSpecifier.replace(" ", "+");
        } 
    }
      } catch (Exception e) {
    	  e.printStackTrace();
      }
      
      super.setIntegerProperty("splashscreen", R.drawable.splash);
	  // Any csShare fragment is appended to the start URL, so the page receives it on load.
	  super.loadUrl(Config.getStartUrl() + urlSpecifier, 60000);
      
 	  // Add the AdMob banner to the layout
      if (targetMarket == MARKET.GOOGLE && !isPaidApp) {	  
    	  // Only the Google build with ads puts the banner into root; onConfigurationChanged and
    	  // onDestroy apply the same market test.
    	  root.addView(admobAdView);
      }
      
      
    }
    
    /**
     * Keeps launch statistics in the default shared preferences. The count rises by one each
     * launch, install and first-launch dates are written only when missing, and the last-launch
     * date is written every time, all in one commit. On a first launch launchNum is 1 and the
     * three dates are nearly equal; on the next launch only launchNum (now 2) and the last date
     * change.
     */
    private void setAppInfo() {
  	    // We are storing various attribute inside the app settings object.
  	    SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
  	    SharedPreferences.Editor appSetEditor = appSettings.edit();
  	    // Run some verification to see if the install attributes have been set.
  	    // We will store the number of time the application is run
	    int launchNum = 0;
  	    if (appSettings.contains(AppInfo.TOKEN_LAUNCH_NUM)) {
  	    	launchNum = appSettings.getInt(AppInfo.TOKEN_LAUNCH_NUM, 0);
  	    }
  	    ++launchNum;
  	    appSetEditor.putInt(AppInfo.TOKEN_LAUNCH_NUM, launchNum);
  	    // We check when the application has been install to calculate the number of days.
  	    if (!appSettings.contains(AppInfo.TOKEN_INSTALL_DATE)) {
  	    	appSetEditor.putLong(AppInfo.TOKEN_INSTALL_DATE, (new Date()).getTime());
  	    }
  	    // first launch date
  	    if (!appSettings.contains(AppInfo.TOKEN_FIRST_LAUNCH_DATE)) {
  	    	appSetEditor.putLong(AppInfo.TOKEN_FIRST_LAUNCH_DATE, (new Date()).getTime());
  	    }
  	    
  	    // last launch date
  	    appSetEditor.putLong(AppInfo.TOKEN_LAST_LAUNCH_DATE, (new Date()).getTime());
  	    
  	    // Flush the changes to the disk
  	    appSetEditor.commit();

    }

    @Override
  public void onConfigurationChanged(Configuration newConfig){
          super.onConfigurationChanged(newConfig);
          // Rebuilds the banner on every configuration change so a fresh SMART_BANNER is sized for
          // the new screen. It keeps the old visibility and requests a new ad, and it is limited
          // to the Google build, where the banner sits in root.
          if ((!isPaidApp) && (BHAds.canShowAds) && (targetMarket == MARKET.GOOGLE)) {
           // Create an ad.
          int visibility = admobAdView.getVisibility();
          admobAdView.setVisibility(View.GONE);
          admobAdView.destroy();
          root.removeView(admobAdView);
          admobAdView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
          admobAdView.setVisibility(visibility);
          root.addView(admobAdView);
          AdRequest request = new AdRequest();
          admobAdView.loadAd(request);
          }
     
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // For the billing plugin's dialog id, returns a notice that cannot be cancelled, saying
        // in-app billing is unavailable; other ids get the default handling.
        if (id == CallbackBillingPlugin.DIALOG_BILLING_NOT_SUPPORTED_ID) {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.billing_not_supported_title)
                .setMessage(R.string.billing_not_supported_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }
    
    public static enum MARKET {
         AMAZON,
         GOOGLE,
         PLAYBOOK
    }

    /**
     * SHOW loads a fresh ad on every broadcast and makes the banner visible, but is ignored in the
     * paid app. HIDE makes it INVISIBLE, keeping its space, and REMOVE makes it GONE, freeing the
     * space; both act only while it is visible. Amazon builds never touch admobAdView, which is
     * null there.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	
	      if ("SHOW_AD_BANNER".equals(intent.getAction()) && !isPaidApp) {
			  // Prepare an Ad Request.
			  if (targetMarket != MARKET.AMAZON) {
				  AdRequest request = new AdRequest();
				  admobAdView.loadAd(request);
				  if (admobAdView.getVisibility() != View.VISIBLE) {  
		  			  admobAdView.setVisibility(View.VISIBLE);
				  }
			  }
			} else if ("HIDE_AD_BANNER".equals(intent.getAction())) {
				// Hide the banner if it is currently showing
 	    	 	if (targetMarket != MARKET.AMAZON && admobAdView.getVisibility() == View.VISIBLE) {
					admobAdView.setVisibility(View.INVISIBLE);
		      	}
	        } else if ("REMOVE_AD_BANNER".equals(intent.getAction())) {
 	    	 	if (targetMarket != MARKET.AMAZON && admobAdView.getVisibility() == View.VISIBLE) {
 	    	 		admobAdView.setVisibility(View.GONE);
 	    	 	}
	        }
        }
    };

    @Override
    public void onResume() {
	  super.onResume();

      // Registration here and removal in onPause share the isPaidApp test, so each registered
      // receiver is unregistered once; unregistering a receiver that was never registered would
      // throw.
      if (!isPaidApp) {
		  // Listen for ad banner broadcasts
		  IntentFilter intentFilter = new IntentFilter();
		  intentFilter.addAction("SHOW_AD_BANNER");
		  intentFilter.addAction("HIDE_AD_BANNER");
		  intentFilter.addAction("REMOVE_AD_BANNER");
		  registerReceiver(adReceiver, intentFilter);
      }
    }

    @Override
    public void onPause() {
    	if (!isPaidApp) {
    		unregisterReceiver(adReceiver);
    	}
    	super.onPause();
    }
    
    // This event occurs after onStop(), for a new restart lifecycle.
    @Override
    public void onRestart() {
	  clearNotification();
	  super.onRestart();
    }
    
    @Override
    public void onStart() {
	  super.onStart();
	  // Opens the EasyTracker session that onStop closes, and sends a screen view named "/" +
	  // appName + "/" + version on every start.
	  EasyTracker.getInstance(this).activityStart(this);
	  Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();

	  tracker.send(MapBuilder
	      .createAppView()
	      .set("&cd", "/" + appName + "/" + version)            
	      .build()
	     );
    }  
    
    @Override
    public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onDestroy() {
		clearNotification();
		if ((targetMarket == MARKET.GOOGLE) && admobAdView != null) {
			admobAdView.destroy();
		} 
		super.onDestroy();
    }
    
	public void prepareDatabase() {
		// The target ends in a slash because copyFile appends bare file names to it.
		copyFileOrDir("www/data", "/data/data/" + packageName + "/databases/");
	}
    
    /**
     * Unlike the plugin's version, this does not recurse. Each entry listed under path goes to
     * copyFile as a file, and a path with no entries copies nothing.
     */
    public void copyFileOrDir(String path, String toCopy) {
		    AssetManager assetManager = getAssets();
		    String assets[] = null;
		    try {
		        assets = assetManager.list(path);
		        if (assets.length > 0) {
		            File dir = new File(toCopy);
		            if (!dir.exists())
		                dir.mkdir();
		            for (int i = 0; i < assets.length; ++i) {
		                copyFile(path + "/" + assets[i], toCopy);
		            }
		        }
		    } catch (IOException ex) {
		    	Log.e("tag", "I/O Exception", ex);
		    }
		}
		
	private void copyFile(String filename, String toCopy) {
		    AssetManager assetManager = this.getActivity().getAssets();
		    InputStream in = null;
		    OutputStream out = null;
		    String newFileName = null;
		    try {
		        in = assetManager.open(filename);
		        // The last path segment becomes the file name, so "www/data/cards.db" lands in
		        // toCopy as "cards.db". FileOutputStream truncates any existing file, so the
		        // bundled copy replaces it on every onCreate.
		        newFileName = toCopy + (filename.contains("/") ? filename.substring(filename.lastIndexOf("/")+1) : filename);
		 
		        out = new FileOutputStream(newFileName);
		 
		        byte[] buffer = new byte[1024];
		        int read;
		        while ((read = in.read(buffer)) != -1) {
		            out.write(buffer, 0, read);
		        }
		        // Closing and nulling on success means the finally block closes only streams that
		        // an exception left open.
		        in.close();
		        in = null;
		        out.flush();
		        out.close();
		        out = null;
		    } catch (Exception e) {
		        Log.e("tag", e.getMessage());
		    } finally {
		        try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) { }
		    }
		}
}
