/*
 * Gives the page script three native actions, bound in onCreate under the name "BHToast": a toast
 * near the top of the screen, a view intent for a given address, and the system prompt to install
 * text-to-speech data.
 */
package com.bh.superflashcard.android.phonegap;

import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import org.apache.cordova.DroidGap;

public class BHToast {
	private DroidGap mGap;
	private WebView mAppView;
	
	public BHToast(DroidGap gap, WebView appView)
	{
		mAppView = appView;
		mGap = gap;
	}
	
	public void showMessage(String messageInfo, boolean longMessage) 
	{
		Toast toast = Toast.makeText(mGap, messageInfo, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	public void openMarketPlace(String address) 
	{
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    	marketIntent.setData(Uri.parse(address));
    	// The address is parsed as a URI as given, and whichever app handles ACTION_VIEW for it
    	// opens it.
    	mGap.startActivity(marketIntent);
	}
	
	public void installTTS()
	{
	     Intent installIntent = new Intent(); 
	     installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA); 
	     mGap.startActivity(installIntent); 
	}
	
}
