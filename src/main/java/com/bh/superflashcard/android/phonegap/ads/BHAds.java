/*
 * Holds the Cordova activity and web view for ad subclasses, plus a process-wide canShowAds
 * switch; the show, hide and remove methods here do nothing, and subclasses override them.
 */
package com.bh.superflashcard.android.phonegap.ads;

import android.webkit.WebView;

import org.apache.cordova.DroidGap;

public class BHAds{

	protected WebView mAppView;
	protected DroidGap mGap;
	/**
	 * Static, so calling setCanShowAds on any instance changes the value seen by every instance
	 * and by getCanShowAds.
	 */
	public static boolean canShowAds = true;
	
	/**
	 * Constructor
	 *
	 */
	public BHAds(DroidGap gap, WebView view) {
		this.mAppView = view;
		this.mGap = gap;
	}
	
	public void showAds(String adsType) {
		
	}
	public void setCanShowAds(boolean showAds) {
		canShowAds = showAds;
	}
	public static boolean getCanShowAds() {
		return canShowAds;
	}
	public void hideAds() {
		
	}
	public void removeAds() {
		
	}
}
