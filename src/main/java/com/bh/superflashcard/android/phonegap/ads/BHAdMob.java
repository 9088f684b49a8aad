/*
 * Turns ad show, hide and remove requests into app-wide broadcasts, each carrying one of the three
 * action strings below and sent through the activity's application context. Showing is sent only
 * while the shared canShowAds flag is true and the app is not marked paid; hiding and removing are
 * always sent.
 */
package com.bh.superflashcard.android.phonegap.ads;

import android.content.Intent;
import android.webkit.WebView;

import com.bh.superflashcard.android.phonegap.SuperflashcardActivity;

import org.apache.cordova.DroidGap;

public class BHAdMob extends BHAds {
	public final static String REMOVE_AD_BANNER = "REMOVE_AD_BANNER";
	public final static String SHOW_AD_BANNER = "SHOW_AD_BANNER";
	public final static String HIDE_AD_BANNER = "HIDE_AD_BANNER";
	/**
	 * One Intent is reused for every broadcast, and only its action is changed before each send.
	 */
	Intent intent = new Intent();
	/**
	 * Constructor
	 *
	 */
	public BHAdMob(DroidGap gap, WebView view) {
		super(gap, view);
	}
	@Override
	public void showAds(String adsType) {
		if (canShowAds == true && SuperflashcardActivity.isPaidApp == false) {
			intent.setAction(SHOW_AD_BANNER); 
			mGap.getApplicationContext().sendBroadcast(intent);
		}
	}
	@Override
	public void hideAds() {
		intent.setAction(HIDE_AD_BANNER); 
		mGap.getApplicationContext().sendBroadcast(intent);
	}
	@Override
	public void removeAds() {
		intent.setAction(REMOVE_AD_BANNER); 
		mGap.getApplicationContext().sendBroadcast(intent);
	}
}
