/*
 * Bridges JavaScript calls to the Android TextToSpeech engine and to file helpers that work under
 * SuperflashcardActivity.storageDirectory. A "startup" call creates the engine and keeps its
 * callback open, and onInit closes that callback with the final language list. A "speak" call
 * queues text with its callback id as the utterance id, and onUtteranceCompleted answers it. When
 * the engine finishes suspiciously fast, ttsGoogle downloads the text as sound chunks into a
 * per-card-set folder instead. Static fields carry the last speak request to that listener, and
 * the state field keeps most engine actions blocked until onInit reports success.
 */
package com.renvovia.plugins.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bh.superflashcard.android.phonegap.SuperflashcardActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTS extends CordovaPlugin implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Locale code the engine was last switched to by "speak". It is compared case-insensitively
     * with each request, and "shutdown" resets it to "en".
     */
    private static String currentLangCode = "en";
    /**
     * Maps the codes the JavaScript side sends (such as "en" or "zh_CN") to engine locales.
     * onTTSOK fills it and nothing clears it, so entries stay across shutdown and startup.
     */
    private static Map<String, Locale> availableLangs = new HashMap<String, Locale>();
    private TextToSpeech mTts = null;
    /**
     * Set by "startup" and "speak". onInit and onUtteranceCompleted reply through whichever was
     * stored last, so a later speak replaces the callback a pending startup would answer.
     */
    private CallbackContext callbackContext;

    /**
     * Only STARTED, which only onInit sets, lets isReady pass.
     */
    private static final int STOPPED = 0;
    private static final int INITIALIZING = 1;
    private static final int STARTED = 2;

    private int state = STOPPED;
    /**
     * These hold the last speak request so onUtteranceCompleted can repeat it as a download. They
     * are static, so every instance shares them.
     */
    private static String text2speech = "";
    private static String soundFileName = "";
    private static String cardSetId = "";
    private static String languageCode = "";
    /**
     * Time the last "speak" was queued. onUtteranceCompleted measures how quickly completion
     * followed from this.
     */
    private long startTime;

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action
     *            The action to execute.
     * @param args
     *            JSONArry of arguments for the plugin.
     * @param callbackContext
     *            The callback id used when calling back into JavaScript.
     * @return True, unless the arguments could not be read.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        PluginResult result = null;
        PluginResult.Status status = PluginResult.Status.OK;
        String resultString = "";
        // Cleared on every action, so if any other action arrives before an utterance completes,
        // the completion listener sees empty text and skips the download fallback.
        text2speech = "";
        try {
            if (action.equals("googleSpeak")) { // Speak some text.
                // Arguments are text, language code, sound file name and card set id, in that
                // order. The download runs inside execute, so the reply waits until every chunk
                // has been fetched.
                text2speech = formalizeString(args.getString(0));
                languageCode = args.getString(1);
                soundFileName = args.getString(2);
                cardSetId = args.getString(3);
                String rs = ttsGoogle(text2speech, languageCode, soundFileName, cardSetId);
                // rs is the local sound path, cached or freshly downloaded. It is null when the
                // path is rejected, the device is offline or a chunk fails.
                if (rs != null) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, rs));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ""));
                }
            }
            else if (action.equals("speak")) {
                // Stored so the completion listener answers this call and not an older one.
                this.callbackContext = callbackContext;
                text2speech = formalizeString(args.getString(0));
                languageCode = args.getString(1);
                soundFileName = args.getString(2);
                cardSetId = args.getString(3);
                // A switch is tried only when the requested code differs. Codes missing from
                // availableLangs count as LANG_NOT_SUPPORTED without touching the engine, and a
                // negative setLanguage result leaves currentLangCode unchanged.
                if (mTts != null && !currentLangCode.equalsIgnoreCase(languageCode)) {
                    Locale loc = availableLangs.get(languageCode);
                    int available = (loc == null) ? TextToSpeech.LANG_NOT_SUPPORTED : mTts.setLanguage(loc);
                    if (available >= 0)
                        currentLangCode = languageCode;
                }
                // Checked again after the switch attempt. A failed switch also ends in the else
                // branch, which replies with the same initializing error. This path tests only
                // that the engine exists, not isReady.
                if (mTts != null && currentLangCode.equalsIgnoreCase(languageCode)) {

                    // Create Hashmap to map callback id with context.
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The utterance id is what makes the engine call onUtteranceCompleted for this
                    // text. Using the callback id ties the completion to this request.
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            callbackContext.getCallbackId());
                    startTime = System.currentTimeMillis();
                    mTts.speak(text2speech, TextToSpeech.QUEUE_ADD, map);
                    // NO_RESULT with keepCallback leaves the JavaScript callback open; the real
                    // answer is sent from onUtteranceCompleted.
                    result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    // The code field carries INITIALIZING, which is 1.
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("interrupt")) {
                // QUEUE_FLUSH drops anything still queued and speaks this text at once. The map
                // holds no utterance id, so the completion listener is not called for it.
                String text = args.getString(0);
                if (isReady()) {
                    // Create Hashmap to map callback id with context.
                    HashMap<String, String> map = new HashMap<String, String>();
                    mTts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
                    result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("stop")) {
                if (isReady()) {
                    mTts.stop();
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("silence")) {
                if (isReady()) {
                    // Create Hashmap to map callback id with context.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            callbackContext.getCallbackId());
                    // Duration is in milliseconds. The utterance id is set, so the listener fires,
                    // but it replies through the stored callbackContext rather than this call's
                    // callback.
                    mTts.playSilence(args.getLong(0), TextToSpeech.QUEUE_ADD, map);
                    result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("speed")) {
                if (isReady()) {
                    // The argument is a percentage. For example, 150 gives a rate of 1.5, a
                    // missing value gives 1.0, and 87.5 is truncated by optLong to 87, which gives
                    // 0.87.
                    float speed = args.optLong(0, 100) / 100.0f;
                    mTts.setSpeechRate(speed);
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("pitch")) {
                if (isReady()) {
                    // Same percentage scaling as speed: 50 gives a pitch of 0.5.
                    float pitch = args.optLong(0, 100) / 100.0f;
                    mTts.setPitch(pitch);
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    JSONObject errorObject = new JSONObject();
                    errorObject
                            .put("message", "TTS service is still initialzing.");
                    errorObject.put("code", INITIALIZING);
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errorObject));
                }
            }
            else if (action.equals("startup")) {
                // The engine is created only once; a second startup reuses it and only re-lists
                // the languages.
                this.callbackContext = callbackContext;
                if (mTts == null) {
                    state = INITIALIZING;
                    mTts = new TextToSpeech(cordova.getActivity()
                            .getApplicationContext(), this);
                    mTts.setOnUtteranceCompletedListener(this);
                }
                // This runs before onInit, so the engine may not be ready yet and the list can
                // come back short. The callback is kept open so onInit can send the final list and
                // close it.
                PluginResult pluginResult = onTTSOK();
                pluginResult.setKeepCallback(true);
                this.callbackContext.sendPluginResult(pluginResult);
            }
            else if (action.equals("shutdown")) {
                // Releasing the engine and returning to STOPPED makes every isReady-gated action
                // fail until the next startup completes.
                if (mTts != null) {
                    mTts.shutdown();
                    mTts = null;
                    state = STOPPED;
                }
                currentLangCode = "en";
                callbackContext.sendPluginResult(new PluginResult(status,
                        resultString));
            }
            else if (action.equals("getLanguage")) {
                if (mTts != null) {
                    // Sends Locale.toString, for example "en_US".
                    resultString = mTts.getLanguage().toString();
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
            else if (action.equals("isLanguageAvailable")) {
                if (mTts != null) {
                    // The whole argument becomes the language, with no country split off, so
                    // "en_US" is not read as English for the US.
                    Locale loc = new Locale(args.getString(0));
                    // Any negative result, meaning missing data or not supported, becomes "false";
                    // zero and positive results become "true".
                    if (mTts.isLanguageAvailable(loc) < 0) {
                        resultString = "false";
                    } else {
                        resultString = "true";
                    }
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
            else if (action.equals("setLanguage")) {
                if (mTts != null) {
                    Locale loc = new Locale(args.getString(0));
                    // Unlike "speak", this does not update currentLangCode, so the next speak may
                    // switch the language again.
                    if (mTts.setLanguage(loc) < 0) {
                        resultString = "false";
                    } else {
                        resultString = "true";
                    }
                    callbackContext.sendPluginResult(new PluginResult(status,
                            resultString));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
            else if (action.equals("clearCache")) {
                // This local shadows the static cardSetId. An empty or absent argument means the
                // whole sound folder is cleared.
                String cardSetId = "";
                if (args.length() > 0) {
                    cardSetId = args.getString(0);
                }
                String folderName = SuperflashcardActivity.storageDirectory + "multimedia/sound/";
                // For example, id "12" targets storageDirectory + "multimedia/sound/cs12/".
                if (cardSetId != null && cardSetId.length() > 0) {
                    folderName = folderName + "cs" + cardSetId + "/";
                }
                File dir = new File(folderName);
                // After canonicalisation the folder must lie at or under the sound root, so an id
                // containing "../" clears nothing. Only the contents are deleted; the folder
                // itself remains.
                if (dir.isDirectory() && isWithin(new File(SuperflashcardActivity.storageDirectory + "multimedia/sound/"), dir)) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {
                        deleteRecursive(new File(dir, children[i]));
                    }
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
            else if (action.equals("clearImages")) {
                // Deletes everything under the images folder, keeping the folder itself.
                String folderName = SuperflashcardActivity.storageDirectory + "multimedia/images/";
                File dir = new File(folderName);
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {
                        deleteRecursive(new File(dir, children[i]));
                    }
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
            else if (action.equals("moveFile")) {
                String from = args.getString(0).replace("file://", "");
                String to = args.getString(1).replace("file://", "");
                // The destination's parent is taken as the text before its last "/" and created
                // when missing.
                File dir = new File(to.substring(0, to.lastIndexOf("/")));
                if (!dir.exists()) {
                    boolean rs = dir.mkdirs();
                    Log.d("create image folder", "Success: " + rs);
                }
                try {
                    File fromFile = new File(from);
                    File toFile = new File(to);

                    // renameTo reports failure by returning false rather than throwing, for
                    // example across file systems. The reply status follows that result and always
                    // carries the destination path.
                    boolean rs = fromFile.renameTo(toFile);
                    if(!rs) {
                        Log.d("move file", "Failed: " + rs);
                    }
                    Log.d("move file", "Success: " + rs);

                    callbackContext.sendPluginResult(new PluginResult(rs ? PluginResult.Status.OK : PluginResult.Status.ERROR, to));
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    callbackContext.error(to);
                }
            }
            else if (action.equals("removeFile")) {
                String file2remove = SuperflashcardActivity.storageDirectory + args.getString(0).replace("file://", "");
                try {
                    File target = new File(file2remove);
                    // Canonical paths resolve "..", so a target outside the storage directory gets
                    // ERROR before anything is deleted.
                    if (!isWithin(new File(SuperflashcardActivity.storageDirectory), target)) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        return true;
                    }
                    // The delete result is not checked; the reply is OK whether or not a file was
                    // there.
                    target.delete();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
            else if (action.equals("copyFile")) {
                String from = args.getString(0).replace("file://", "");
                String to = args.getString(1).replace("file://", "");
                File dir = new File(to.substring(0, to.lastIndexOf("/")));
                if (!dir.exists()) {
                    boolean rs = dir.mkdirs();
                    Log.d("create image folder", "Success: " + rs);
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(from);
                    out = new FileOutputStream(to);

                    // Copies in 1024-byte blocks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, to));
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, to));
                } finally {
                    // The finally block closes streams left open when the copy failed part way;
                    // errors from closing are ignored.
                    try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) { }
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped argument sends JSON_EXCEPTION and returns false. An action
            // matching no branch sends nothing and returns true.
            e.printStackTrace();
            System.out.println(e.toString());
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            callbackContext.sendPluginResult(result);
            return false;
        }
        return true;
    }

    /**
     * Scans every locale the JVM knows, asks the engine about each one, and records one locale per
     * supported language under the key JavaScript uses. It returns those keys as a JSON array, or
     * ERROR when no engine exists.
     */
    private PluginResult onTTSOK() {
        PluginResult result;
        if (mTts == null) {
            result = new PluginResult(PluginResult.Status.ERROR);

        } else {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                // The starting value matches neither accepted result, so a locale whose check
                // throws is skipped.
                int res = -5;
                try {
                    res = mTts.isLanguageAvailable(locale);
                } catch (Exception e) {
                    Log.d("Superflashcard", e.getMessage());
                }
                // Only language-level or country-level support is accepted; other results,
                // including variant-level support, are skipped.
                if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || res == TextToSpeech.LANG_AVAILABLE) {
                    String lang = locale.getLanguage();
                    String country = locale.getCountry();
                    // English is kept only as US English without a variant, under "en". Chinese is
                    // kept as zh_CN under "zh_CN". Portuguese, Spanish and French are kept only
                    // for PT, ES and FR under the bare code. Any Italian locale is kept, and a
                    // later one overwrites an earlier one.
                    if (lang.equalsIgnoreCase("en")) {
                        if (country.equalsIgnoreCase("US")) {
                            if (locale.getVariant().length() == 0)
                                availableLangs.put(lang, locale);
                        }
                    } else if (lang.equalsIgnoreCase("zh")) {
                        if (country.equalsIgnoreCase("CN"))
                            availableLangs.put("zh_CN", locale);
                    } else if (lang.equalsIgnoreCase("pt")) {
                        if (country.equalsIgnoreCase("PT"))
                            availableLangs.put(lang, locale);
                    } else if (lang.equalsIgnoreCase("es")) {
                        if (country.equalsIgnoreCase("ES"))
                            availableLangs.put(lang, locale);
                    } else if (lang.equalsIgnoreCase("fr")) {
                        if (country.equalsIgnoreCase("FR"))
                            availableLangs.put(lang, locale);
                    } else if (lang.equalsIgnoreCase("it")) {
                        availableLangs.put(lang, locale);
                    }

                }
            }
            // The array order follows HashMap iteration, so it is unspecified.
            JSONArray arr = new JSONArray();
            for (String lang : availableLangs.keySet()) {
                arr.put(lang);

            }
            result = new PluginResult(PluginResult.Status.OK, arr);


        }
        return result;
    }

    /**
     * Tells whether file resolves to base or somewhere below it. Both canonical paths end with a
     * separator, so a base of /s/sound/ accepts /s/sound/cs1 (becoming "/s/sound/cs1/") and base
     * itself, but rejects /s/soundX. An IOException while resolving gives false.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return (file.getCanonicalPath() + File.separator).startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has children.
     * Failed deletions are ignored.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns the path of a sound file for text, building it at most once per card set and file
     * name. An existing file is returned as-is, even if the text or language has changed.
     * Otherwise the text is fetched chunk by chunk while online, and null means rejected, offline
     * or failed.
     */
    private String ttsGoogle(String text, String languageCode, String fileName, String cardsetid) {
        //STEP 1 CHECK IF THIS FILE IS EXIST BEFORE
        //STEP 2 DOWNLOAD THIS TEXT AND SAVE TO SDCARD
        try {
            String path = SuperflashcardActivity.storageDirectory + "multimedia/sound/" + "cs" + cardsetid + "/";
            File soundPath = new File(path);
            // Both the card set folder and the file name must stay inside their parents, so "../"
            // in either one is rejected before any folder is created.
            if (!isWithin(new File(SuperflashcardActivity.storageDirectory + "multimedia/sound/"), soundPath)
                    || !isWithin(soundPath, new File(path + fileName))) {
                return null;
            }
            if (!soundPath.exists()) {
                boolean rs = soundPath.mkdirs();
                if (rs) System.out.println("ok");
            }
            String soundFile = path + fileName;

            /* Check if file exist before */
            try {
                File exist = new File(soundFile);
                if (exist != null && exist.exists()) {
                    return soundFile;
                }
            } catch (Exception e) {
                Log.d("xxxx", "ERRRRRRRRRRRR: " + e.toString());
            }
            /* IF FILE ISN'T EXIST */
            if (isNetworkConnected()) {
                // All chunks are appended to this one stream, so the saved file is the
                // concatenation of the responses.
                FileOutputStream f = new FileOutputStream(new File(soundFile));
                int from = 0;
                int to = 0;
                // Example: 250 characters with spaces at 95 and 180 give [0,95), then [95,180),
                // which begins with that space, then [180,250), because the third limit of 280 is
                // clamped to the text length.
                while (to < text.length()) {
                    from = to;
                    to += 100;
                    String subtext = "";
                    if (to >= text.length()) {
                        to = text.length();
                    } else {
                        // Cut the text into pieces of at most 100 characters,
                        // at the last space found counting back from the limit,
                        // or at the limit where the piece has no space after its start
                        int space = text.lastIndexOf(' ', to);
                        // Requiring the space to lie after from guarantees each chunk moves
                        // forward. Without a usable space, the cut falls at the 100-character
                        // limit.
                        if (space > from) {
                            to = space;
                        }
                    }
                    subtext = text.substring(from, to);
                    int error = getSoundBytes(subtext, languageCode, f);
                    // A failed chunk closes and deletes the partial file, so a later call does not
                    // find a truncated file and return it as cached.
                    if (error < 0) {
                        f.close();
                        //delete sound file that have been downloaded
                        new File(soundFile).delete();
                        return null;
                    }
                }
                f.close();
                return soundFile;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("xxxx", "ERRRRRRRRRRRR: " + e.toString());
        }
        return null;

    }

    /**
     * Sends one GET to the translate_tts endpoint, with tl set to the language and q set to the
     * URL-encoded text. It appends the whole response body to the shared stream, returning 1 on
     * success and -1 when any listed exception occurs.
     */
    private int getSoundBytes(String text, String languageCode, FileOutputStream f) {
        try {
            URI uri = new URI("http://translate.google.com/translate_tts?tl=" + languageCode + "&q=" + URLEncoder.encode(text));
            Log.d("URLLLLLLL", uri.toString());
            URL u = new URL(uri.toASCIIString());
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.addRequestProperty("User-Agent", "Mozilla/5.0");
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();

            // getInputStream throws an IOException for HTTP error statuses, so a rejected request
            // also returns -1.
            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1;
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            in.close();
            c.disconnect();
            return 1;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * True only after onInit reported success; calling startup alone is not enough.
     */
    private boolean isReady() {
        return (state == STARTED);
    }

    /**
     * Implementation of an OnInitListener used when the TTS service is
     * instantiated.
     *
     * @param status
     *            The status returned by the TTS service.
     */
    @Override
    public void onInit(int status) {
        // Engine callback for initialisation. The null check drops a result that arrives after
        // "shutdown" has cleared the engine. Both branches close the startup callback with
        // keepCallback false.
        if (mTts != null) {
            if (status == TextToSpeech.ERROR) {
                state = STOPPED;

                // The error payload is the STOPPED value, 0.
                PluginResult result = new PluginResult(
                        PluginResult.Status.ERROR, STOPPED);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);

            } else {
                try {
                    // State is set before the language scan so later actions pass isReady even if
                    // the scan throws, and an exception here is swallowed without a reply.
                    state = STARTED;
                    PluginResult result = onTTSOK();
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites characters the engine or the query string would mishandle. "&amp;" is replaced
     * before "&" so the entity becomes one " and " rather than " and amp;". For example, "5% &
     * more" becomes "5 percent  and  more".
     */
    private String formalizeString(String str) {
        str = str.replaceAll("%", " percent");
        str = str.replaceAll("&amp;", " and ");
        str = str.replaceAll("&", " and ");
        return str;
    }

    /**
     * Clean up the TTS resources
     */
    @Override
    public void onDestroy() {
        // Don't forget to shutdown!
        if (mTts != null) {
            // The engine is shut down, but mTts and state are left as they are.
            mTts.shutdown();
        }
    }

    /**
     * Completion listener for queued utterances. The fallback applies only when completion comes
     * within 300 ms of speak and the text has at least 7 characters, and it then replies with the
     * downloaded file's path so JavaScript can play it. For example, "Bonjour tout le monde" done
     * in 120 ms triggers a download, while "Hi" in 50 ms gets a plain OK.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        PluginResult result;
        // A very quick completion of a longer text means the engine said nothing; fall back to the downloaded sound
        if (System.currentTimeMillis() - startTime < 300 &&
                text2speech != null &&
                text2speech.length() >= 7) {
            String rs = ttsGoogle(text2speech, languageCode, soundFileName, cardSetId);
            if (rs != null) {
                result = new PluginResult(PluginResult.Status.OK, rs);
            } else {
                // If the download fails, the reply is still OK but carries no path.
                result = new PluginResult(PluginResult.Status.OK);
            }
        } else {
            result = new PluginResult(PluginResult.Status.OK);
        }

        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Counts the device as online whenever the connectivity service reports any active network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }
}
