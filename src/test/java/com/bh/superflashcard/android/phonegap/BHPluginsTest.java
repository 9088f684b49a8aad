/*
 * Robolectric tests of the BHPlugins plugin, called through Device.exec with an action name and
 * arguments, as the page would call it. Each test starts from an activity launched with a link
 * whose query is deck=7. answer checks that the last PluginResult is OK and parses its message as
 * JSON. TemporaryFolder gives each test its own folders on the real file system.
 */
package com.bh.superflashcard.android.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BHPluginsTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SuperflashcardActivity activity;

    @Before
    public void setUp() {
        Device.prepare();
        activity = Device.launch("http://superflashcard.example/open?deck=7").get();
    }

    private JSONObject answer(String action, Object... args) throws Exception {
        // Device.last gives the last result sent to that callback context.
        PluginResult result = Device.last(Device.exec(activity, "BHPlugins", action, args));
        assertEquals(PluginResult.Status.OK, result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void invokeStringTellsThePage() throws Exception {
        // The page receives the launch query, version and package, and inappBillingSupported reads
        // as 0 for this launch.
        JSONObject info = answer("invokeString");
        assertEquals("deck=7", info.getString("invokeString"));
        assertEquals("1.0", info.getString("currentVersion"));
        assertEquals(Device.PACKAGE, info.getString("packageName"));
        assertEquals(0, info.getInt("inappBillingSupported"));
    }

    @Test
    public void createDirMakesTheStorageFolders() throws Exception {
        String storage = temp.getRoot() + "/superflashcard";
        // Success answers status "1", records the folder with a trailing slash as
        // storageDirectory, and makes the sound and images folders, each holding a .nomedia file.
        assertEquals("1", answer("createDir", storage).getString("status"));
        assertEquals(storage + "/", SuperflashcardActivity.storageDirectory);
        assertTrue(new File(storage, "multimedia/sound/.nomedia").exists());
        assertTrue(new File(storage, "multimedia/images/.nomedia").exists());
        // The database copy under data/ is made only when targetMarket is PLAYBOOK, as the next
        // step shows.
        assertFalse(new File(storage, "data/superflashcard.db").exists());
        // an existing folder is fine too
        assertEquals("1", answer("createDir", storage).getString("status"));

        SuperflashcardActivity.targetMarket = SuperflashcardActivity.MARKET.PLAYBOOK;
        answer("createDir", storage);
        assertTrue(new File(storage, "data/superflashcard.db").exists());

        // A plain file cannot hold a folder, so createDir under blocker answers ERROR.
        File blocker = temp.newFile("blocker");
        PluginResult failed = Device.last(Device.exec(activity, "BHPlugins", "createDir", blocker + "/storage"));
        assertEquals(PluginResult.Status.ERROR, failed.getStatus());
    }

    @Test
    public void checkDevicesListsTheHardware() throws Exception {
        // Camera and microphone are set present and the front camera absent; the answer lists only
        // present features, each as the string "true".
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        JSONObject devices = answer("checkDevices");
        assertEquals("true", devices.getString("camera"));
        assertFalse(devices.has("camera_front"));
        assertEquals("true", devices.getString("microphone"));
    }

    @Test
    public void deleteFileStaysOnTheSdCard() throws Exception {
        // A name is resolved under the sd card root; a path that climbs out with ../.. must leave
        // the file in the temp folder in place.
        File inside = new File("/mnt/sdcard/superflashcard-test.txt");
        Files.writeString(inside.toPath(), "x");
        File outside = temp.newFile("outside.txt");
        Device.exec(activity, "BHPlugins", "deleteFile", "../.." + outside);
        assertTrue(outside.exists());
        Device.exec(activity, "BHPlugins", "deleteFile", "superflashcard-test.txt");
        assertFalse(inside.exists());
    }

    @Test
    public void fileExistsFindsDatabasesAndPaths() throws Exception {
        // A bare name such as superflashcard answers with the JSON string "File exists", while an
        // unknown name answers ERROR.
        assertEquals("\"File exists\"", Device.last(Device.exec(activity, "BHPlugins", "fileExists", "superflashcard")).getMessage());
        CallbackContext missing = Device.exec(activity, "BHPlugins", "fileExists", "missing");
        assertEquals(PluginResult.Status.ERROR, Device.last(missing).getStatus());

        // checkFileExists trims the surrounding spaces and answers status 1 for an existing path,
        // 0 for a missing one.
        assertEquals(1, answer("checkFileExists", " " + temp.getRoot() + " ").getInt("status"));
        assertEquals(0, answer("checkFileExists", temp.getRoot() + "/missing").getInt("status"));
    }
}
