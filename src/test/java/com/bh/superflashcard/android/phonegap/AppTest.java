/*
 * Robolectric tests of the app's activity as a whole: what one launch sets up, how a browser link
 * reaches the page, and how the JavaScript interfaces for ads, toasts and analytics behave. setUp
 * calls Device.prepare before each test, and each test launches through Device.launch, which
 * returns an ActivityController. Results are read through Robolectric shadows. Where the code
 * posts work to the main looper, tests idle that looper before checking.
 */
package com.bh.superflashcard.android.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bh.superflashcard.android.phonegap.ads.BHAdMob;
import com.bh.superflashcard.android.phonegap.ads.BHAds;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    /**
     * Looks up the object the activity registered on its web view under the given JavaScript name.
     */
    private static Object jsInterface(SuperflashcardActivity activity, String name) {
        return shadowOf(Device.appView(activity)).getJavascriptInterface(name);
    }

    private static AdView banner(SuperflashcardActivity activity) {
        // Takes the last child of the web view's parent as the banner; returns null when that
        // child is not an AdView.
        ViewGroup root = (ViewGroup) Device.appView(activity).getParent();
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof AdView ? (AdView) last : null;
    }

    @Test
    public void launchSetsUpTheAppAndCountsLaunches() {
        SuperflashcardActivity activity = Device.launch(null).get();
        assertEquals("Superflashcard", SuperflashcardActivity.appName);
        assertEquals(Device.PACKAGE, SuperflashcardActivity.packageName);
        assertEquals("1.0", SuperflashcardActivity.version);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first launch counts 1 and records both the install date and the first-launch date.
        assertEquals(1, prefs.getInt(AppInfo.TOKEN_LAUNCH_NUM, 0));
        assertTrue(prefs.contains(AppInfo.TOKEN_INSTALL_DATE));
        long firstLaunch = prefs.getLong(AppInfo.TOKEN_FIRST_LAUNCH_DATE, 0);
        assertTrue(firstLaunch > 0);
        // Launch creates the app's database file under the package's databases folder.
        assertTrue(new File("/data/data/" + Device.PACKAGE + "/databases/superflashcard.db").exists());
        assertTrue(jsInterface(activity, "BHAds") instanceof BHAdMob);
        assertTrue(jsInterface(activity, "BHToast") instanceof BHToast);
        assertTrue(jsInterface(activity, "MyAnalytics") instanceof MyGoogleAnalytics);
        // the splash screen over the start page, gone after 60 s
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file:///android_asset/www/index.html", shadowOf(Device.appView(activity)).getLastLoadedUrl());
        // Advancing the main looper by 61 s passes the 60 s splash timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The banner exists after launch but stays GONE until ads are shown.
        assertEquals(View.GONE, banner(activity).getVisibility());

        // Setting TOKEN_LAST_LAUNCH_DATE to 1 before relaunching lets the check below show it is
        // rewritten with a current time, while the first-launch date stays.
        prefs.edit().putLong(AppInfo.TOKEN_LAST_LAUNCH_DATE, 1L).commit();
        Device.launch(null);
        assertEquals(2, prefs.getInt(AppInfo.TOKEN_LAUNCH_NUM, 0));
        assertEquals(firstLaunch, prefs.getLong(AppInfo.TOKEN_FIRST_LAUNCH_DATE, 0));
        assertTrue(prefs.getLong(AppInfo.TOKEN_LAST_LAUNCH_DATE, 0) >= firstLaunch);
    }

    @Test
    public void browserLinkGivesInvokeStringAndShare() {
        // The query after the path becomes invokeString as given, and its csShare value reaches
        // the start page as a fragment, with the space encoded as +.
        SuperflashcardActivity activity = Device.launch("http://superflashcard.example/open?x=1&csShare=abc def").get();
        assertEquals("x=1&csShare=abc def", SuperflashcardActivity.invokeString);
        assertEquals("file:///android_asset/www/index.html#csShare=abc+def",
                shadowOf(Device.appView(activity)).getLastLoadedUrl());

        // Without csShare, the start page loads with no fragment.
        activity = Device.launch("http://superflashcard.example/open?deck=7").get();
        assertEquals("deck=7", SuperflashcardActivity.invokeString);
        assertEquals("file:///android_asset/www/index.html", shadowOf(Device.appView(activity)).getLastLoadedUrl());
    }

    @Test
    public void adsFollowTheirBroadcasts() {
        ActivityController<SuperflashcardActivity> controller = Device.launch(null);
        SuperflashcardActivity activity = controller.get();
        BHAds ads = (BHAds) jsInterface(activity, "BHAds");
        AdView banner = banner(activity);
        ads.showAds("banner");
        // The banner changes through posted work, so the looper must idle before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isReady());
        ads.hideAds();
        shadowOf(Looper.getMainLooper()).idle();
        // hideAds keeps the banner's space as INVISIBLE, while removeAds below drops it to GONE.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        ads.showAds("banner");
        shadowOf(Looper.getMainLooper()).idle();
        ads.removeAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        // After setCanShowAds(false), showAds leaves the banner GONE.
        ads.setCanShowAds(false);
        ads.showAds("banner");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        ads.setCanShowAds(true);
        // A configuration change swaps in a new ready AdView, and the old one is no longer ready.
        controller.configurationChange(new Configuration());
        AdView remade = banner(activity);
        assertTrue(remade != banner && remade.isReady());
        assertFalse(banner.isReady());
    }

    @Test
    public void paidAppShowsNoBanner() {
        // isPaidApp is static and set before launch, so the activity builds its layout without an
        // AdView.
        SuperflashcardActivity.isPaidApp = true;
        SuperflashcardActivity activity = Device.launch(null).get();
        assertEquals(null, banner(activity));
    }

    @Test
    public void toastMarketAndTtsInstall() {
        SuperflashcardActivity activity = Device.launch(null).get();
        BHToast toaster = (BHToast) jsInterface(activity, "BHToast");
        // true asks for a long toast, false for a short one; both show at the top, centered
        // horizontally.
        toaster.showMessage("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
        toaster.showMessage("Short", false);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // openMarketPlace starts an ACTION_VIEW activity on the given URI, and installTTS starts
        // the text-to-speech data installer.
        toaster.openMarketPlace("market://details?id=" + Device.PACKAGE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + Device.PACKAGE, market.getDataString());
        toaster.installTTS();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void analyticsTracksPagesAndTheActivity() {
        ActivityController<SuperflashcardActivity> controller = Device.launch(null);
        // getSentHits lists every hit the default tracker sent; the last one after launch names
        // the screen from the app's name and version, with a leading slash.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(controller.get()).getDefaultTracker().getSentHits();
        assertEquals("/Superflashcard/1.0", hits.get(hits.size() - 1).get("&cd"));
        ((MyGoogleAnalytics) jsInterface(controller.get(), "MyAnalytics")).track("deck");
        // track("deck") sends an appview hit whose screen path appends the page to name and
        // version, without the leading slash.
        assertEquals("appview", hits.get(hits.size() - 1).get("&t"));
        assertEquals("Superflashcard/1.0/deck", hits.get(hits.size() - 1).get("&cd"));

        EasyTracker easyTracker = EasyTracker.getInstance(controller.get());
        // Pausing and stopping lowers EasyTracker's count of active activities by exactly one.
        int active = easyTracker.getActiveActivities();
        controller.pause().stop();
        assertEquals(active - 1, easyTracker.getActiveActivities());
    }

    @Test
    public void notificationsAreClearedOnRestartAndDestroy() {
        ActivityController<SuperflashcardActivity> controller = Device.launch(null);
        NotificationManager notifications =
                (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(controller.get())
                .setSmallIcon(SuperflashcardActivity.getNotificationIcon()).build();
        notifications.notify(1, notification);
        // Restarting must clear notification 1, and destroying must clear notification 2; size
        // counts what the manager still shows.
        controller.pause().stop().restart();
        assertEquals(0, shadowOf(notifications).size());
        notifications.notify(2, notification);
        controller.start().resume().pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void iconsExist() {
        SuperflashcardActivity activity = Device.launch(null).get();
        // getDrawable on the returned ids shows that both icon resources resolve.
        assertNotNull(activity.getDrawable(SuperflashcardActivity.getCloseIcon()));
        assertNotNull(activity.getDrawable(SuperflashcardActivity.getNotificationIcon()));
    }
}
