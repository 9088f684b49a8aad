/*
 * Drives the TTS plugin through the activity. It uses Robolectric's speech engine shadow, extended
 * by DeviceEngine, and a local HTTP server that the http proxy properties route downloads to.
 * setUp points the plugin at a temporary storage folder through BHPlugins createDir and registers
 * seven engine locales. startEngine must run before speech and control actions, since it fires the
 * onInit the plugin waits for. Downloads are expected under multimedia/sound/cs followed by the
 * set number, and their pieces are counted by the RIFF headers inside the file.
 */
package com.bh.superflashcard.android.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import ttsserver.TranslateTtsServer;

/**
 * DeviceEngine replaces the TextToSpeech shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTSTest.DeviceEngine.class)
public class TTSTest {

    /** The device's speech engine: its current language, and a locale without a variant as a device reports it. */
    @Implements(TextToSpeech.class)
    public static class DeviceEngine extends ShadowTextToSpeech {
        @Implementation
        protected Locale getLanguage() {
            // Reports the language that setLanguage last set, as the base shadow records it.
            return getCurrentLanguage();
        }

        @Implementation
        @Override
        protected int isLanguageAvailable(Locale locale) {
            int available = super.isLanguageAvailable(locale);
            // Locales registered in setUp have no variant, so an exact match is lowered to a
            // country match. For example, if the base shadow reports LANG_COUNTRY_VAR_AVAILABLE
            // for fr_FR, the plugin sees LANG_COUNTRY_AVAILABLE instead.
            return available == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE && locale.getVariant().isEmpty()
                    ? TextToSpeech.LANG_COUNTRY_AVAILABLE : available;
        }
    }

    /**
     * Started once for the class on any free port (0). Only plain-HTTP requests follow the
     * http.proxy properties to it.
     */
    private static HttpServer speechServer;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SuperflashcardActivity activity;
    private File storage;

    @BeforeClass
    public static void startSpeechServer() throws Exception {
        speechServer = TranslateTtsServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(speechServer.getAddress().getPort()));
    }

    @AfterClass
    public static void stopSpeechServer() {
        // Cleared so later test classes in the same JVM go back to direct connections.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        speechServer.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        activity = Device.launch(null).get();
        storage = temp.newFolder("storage");
        // Every file checked below sits under this folder. moveCopyAndRemoveFiles writes into
        // multimedia/images without making it, so createDir is expected to create that folder too.
        Device.exec(activity, "BHPlugins", "createDir", storage.getPath());
        // de_DE is registered as well, yet startup is expected to leave it out and speak in de to
        // fail, so the plugin's language set is narrower than the engine's.
        for (String[] locale : new String[][] { { "en", "US" }, { "zh", "CN" }, { "pt", "PT" }, { "es", "ES" },
                { "fr", "FR" }, { "it", "IT" }, { "de", "DE" } }) {
            ShadowTextToSpeech.addLanguageAvailability(new Locale(locale[0], locale[1]));
        }
    }

    private CallbackContext tts(String action, Object... args) throws Exception {
        return Device.exec(activity, "TTS", action, args);
    }

    /** Starts the plugin and plays the engine's init; returns the startup callback. */
    private CallbackContext startEngine() throws Exception {
        CallbackContext startup = tts("startup");
        // The shadow only stores the listener, so SUCCESS is fired by hand here; before this,
        // controlsWaitForTheEngine expects actions to fail.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return startup;
    }

    private static int wavCount(File file) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so the header bytes survive decoding.
        // Splitting with -1 keeps trailing empty parts, so n headers give n+1 parts; for example,
        // two joined WAVs split into 3 parts, which counts as 2.
        String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        return bytes.split("RIFF", -1).length - 1;
    }

    @Test
    public void startupListsTheEngineLanguages() throws Exception {
        CallbackContext startup = startEngine();
        // The first result keeps the callback open for the init. The last one, sent after onInit,
        // carries a JSON array of codes and closes it.
        assertTrue(startup.getResults().get(0).getKeepCallback());
        PluginResult init = Device.last(startup);
        assertEquals(PluginResult.Status.OK, init.getStatus());
        assertFalse(init.getKeepCallback());
        JSONArray languages = new JSONArray(init.getMessage());
        HashSet<String> found = new HashSet<String>();
        for (int i = 0; i < languages.length(); i++) {
            found.add(languages.getString(i));
        }
        // Codes are the language alone, except Chinese, which keeps its country as zh_CN.
        assertEquals(new HashSet<String>(Arrays.asList("en", "zh_CN", "pt", "es", "fr", "it")), found);
    }

    @Test
    public void speakEndsAtCompletion() throws Exception {
        startEngine();
        // The arguments are text, language, file name and cache set; set 1 means
        // multimedia/sound/cs1.
        CallbackContext speak = tts("speak", "Salut", "fr", "salut.wav", "1");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Salut", engine.getLastSpokenText());
        assertEquals("fr", engine.getCurrentLanguage().getLanguage());
        // Speech that is actually said ends in a closed OK with no message, meaning no file path.
        assertEquals(PluginResult.Status.OK, Device.last(speak).getStatus());
        assertNull(Device.last(speak).getMessage());
        assertFalse(Device.last(speak).getKeepCallback());
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("speak", "Hallo", "de", "hallo.wav", "1")).getStatus());
    }

    @Test
    public void speakLongTextCompletingAtOnceFallsBackToTheDownload() throws Exception {
        startEngine();
        // This calls exec directly, without Device.exec's idle, so that the sleep passes before
        // the looper runs the plugin's posted work; the result is then a plain OK and no file is
        // written.
        CallbackContext slow = activity.exec("TTS", "speak", new JSONArray(Arrays.asList("Good morning", "en", "slow.wav", "1")));
        Thread.sleep(350); // the engine takes a while to say it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK, Device.last(slow).getStatus());
        assertNull(Device.last(slow).getMessage());
        assertFalse(new File(storage, "multimedia/sound/cs1/slow.wav").exists());

        // Idled at once by Device.exec, this speak is expected to be treated as unspoken and
        // fetched from the server instead, returning the path of a file with one WAV piece.
        CallbackContext fast = tts("speak", "Good evening", "en", "fast.wav", "1");
        File sound = new File(storage, "multimedia/sound/cs1/fast.wav");
        assertEquals(sound.getPath(), Device.text(Device.last(fast)));
        assertEquals(1, wavCount(sound));
    }

    @Test
    public void googleSpeakDownloadsSpeechInPieces() throws Exception {
        // Four words and 198 chars in all (60+1+60+1+60+1+15), which the plugin is expected to
        // fetch as 3 pieces joined into one file.
        String text = "a".repeat(60) + " " + "b".repeat(60) + " " + "c".repeat(60) + " " + "d".repeat(15);
        PluginResult result = Device.last(tts("googleSpeak", text, "en", "long.wav", "3"));
        File sound = new File(storage, "multimedia/sound/cs3/long.wav");
        assertEquals(sound.getPath(), Device.text(result));
        assertEquals(3, wavCount(sound));
        // A single 150-char word followed by a short one is expected to give 2 pieces.
        PluginResult longWord = Device.last(tts("googleSpeak", "x".repeat(150) + " end", "en", "word.wav", "3"));
        assertEquals(2, wavCount(new File(Device.text(longWord))));

        // A short text that contains & comes back as one file that starts with a WAV header.
        PluginResult shortText = Device.last(tts("googleSpeak", "Bonjour & merci", "fr", "fr.wav", "3"));
        File french = new File(Device.text(shortText));
        assertTrue(Files.readString(french.toPath(), StandardCharsets.ISO_8859_1).startsWith("RIFF"));
        // The file is overwritten and then asked for again: the same path comes back and kept is
        // still there, so an existing file is not downloaded a second time.
        Files.writeString(french.toPath(), "kept");
        assertEquals(french.getPath(), Device.text(Device.last(tts("googleSpeak", "Bonjour & merci", "fr", "fr.wav", "3"))));
        assertEquals("kept", Files.readString(french.toPath()));
    }

    @Test
    public void googleSpeakRefusesEscapesAndNeedsANetwork() throws Exception {
        // A file name or cache set that climbs out with ../ is expected to fail and write nothing
        // outside the sound folder.
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("googleSpeak", "Hello", "en", "../../escape.wav", "3")).getStatus());
        assertFalse(new File(storage, "multimedia/escape.wav").exists());
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("googleSpeak", "Hello", "en", "x.wav", "/../../x")).getStatus());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, googleSpeak is expected to fail before any file is written.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("googleSpeak", "Hello", "en", "offline.wav", "3")).getStatus());
        assertFalse(new File(storage, "multimedia/sound/cs3/offline.wav").exists());
    }

    @Test
    public void controlsWaitForTheEngine() throws Exception {
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("speak", "Hi", "en", "hi.wav", "1")).getStatus());
        for (String action : new String[] { "interrupt", "stop", "silence", "speed", "pitch" }) {
            // interrupt takes text and the other actions take a number; before startEngine, each
            // is expected to fail with the plugin's initializing message.
            PluginResult early = Device.last(tts(action, action.equals("interrupt") ? "Hi" : "100"));
            assertEquals(PluginResult.Status.ERROR, early.getStatus());
            assertTrue(early.getMessage().contains("still initialzing"));
        }
        startEngine();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts("interrupt", "Now");
        assertEquals("Now", engine.getLastSpokenText());
        // interrupt speaks with QUEUE_FLUSH, which drops whatever is queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals(PluginResult.Status.OK, Device.last(tts("stop")).getStatus());
        assertTrue(engine.isStopped());
        // silence answers NO_RESULT, while stop, speed and pitch answer OK.
        assertEquals(PluginResult.Status.NO_RESULT, Device.last(tts("silence", 500)).getStatus());
        assertEquals(PluginResult.Status.OK, Device.last(tts("speed", 150)).getStatus());
        assertEquals(PluginResult.Status.OK, Device.last(tts("pitch", 80)).getStatus());
    }

    @Test
    public void languagesAndShutdown() throws Exception {
        startEngine();
        // Answers are JSON strings, hence the quotes: the message is "true" wrapped in quote
        // marks.
        assertEquals("\"true\"", Device.last(tts("setLanguage", "fr")).getMessage());
        assertEquals("\"fr\"", Device.last(tts("getLanguage")).getMessage());
        assertEquals("\"true\"", Device.last(tts("isLanguageAvailable", "es")).getMessage());
        // ja was never registered, so it is reported unavailable and setLanguage refuses it.
        assertEquals("\"false\"", Device.last(tts("isLanguageAvailable", "ja")).getMessage());
        assertEquals("\"false\"", Device.last(tts("setLanguage", "ja")).getMessage());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        tts("shutdown");
        assertTrue(shadowOf(engine).isShutdown());
        startEngine();
        // After shutdown, a new startup makes a new TextToSpeech instead of reusing the one that
        // was shut down.
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void clearCacheAndImages() throws Exception {
        File one = new File(storage, "multimedia/sound/cs1/a.wav");
        File two = new File(storage, "multimedia/sound/cs2/b.wav");
        File image = new File(storage, "multimedia/images/c.png");
        for (File file : new File[] { one, two, image }) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // With a set number, only that set's cs folder is emptied; with no argument,
        // multimedia/sound is left with no entries at all, while images stay.
        tts("clearCache", "1");
        assertFalse(one.exists());
        assertTrue(two.exists());
        tts("clearCache");
        assertEquals(0, new File(storage, "multimedia/sound").list().length);
        assertTrue(image.exists());
        tts("clearImages");
        assertEquals(0, new File(storage, "multimedia/images").list().length);
    }

    @Test
    public void moveCopyAndRemoveFiles() throws Exception {
        File source = new File(storage, "multimedia/images/source.png");
        Files.writeString(source.toPath(), "image");
        File moved = new File(storage, "multimedia/images/deck9/moved.png");
        // moveFile takes file URIs, creates the missing deck9 folder, and returns the new path.
        assertEquals(moved.getPath(), Device.text(Device.last(tts("moveFile", "file://" + source, "file://" + moved))));
        assertFalse(source.exists());
        // Moving a source that no longer exists is an error.
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("moveFile", "file://" + source, "file://" + moved)).getStatus());
        File copy = new File(storage, "multimedia/images/deck10/copy.png");
        // Copying also creates the missing parent folder and leaves the source in place.
        tts("copyFile", "file://" + moved, "file://" + copy);
        assertEquals("image", Files.readString(copy.toPath()));
        assertTrue(moved.exists());

        // removeFile takes a path relative to storage, not a URI; a path that climbs out with ../
        // is refused and the outside file stays.
        assertEquals(PluginResult.Status.OK, Device.last(tts("removeFile", "multimedia/images/deck10/copy.png")).getStatus());
        assertFalse(copy.exists());
        File outside = temp.newFile("outside.txt");
        assertEquals(PluginResult.Status.ERROR, Device.last(tts("removeFile", "../outside.txt")).getStatus());
        assertTrue(outside.exists());
    }
}
