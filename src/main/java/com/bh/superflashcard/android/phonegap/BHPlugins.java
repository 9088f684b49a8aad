/*
 * Serves calls from the page script through Cordova. execute picks a branch by action name,
 * compared case-insensitively, and answers through the callback context. The branches read and
 * write static fields of SuperflashcardActivity: createDir fixes the storage directory that later
 * paths are built from, and invokeString reports values the activity set in onCreate. The static
 * copy helpers walk a folder of bundled assets and write each file into a target directory;
 * createDir uses them only for the PLAYBOOK market.
 */
package com.bh.superflashcard.android.phonegap;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BHPlugins extends CordovaPlugin {

    /**
     * These are the action names the page script passes to its plugin call; matching ignores case,
     * so "createdir" also selects the directory branch.
     */
    public static final String INVOKE_STRING = "invokeString";
    public static final String CREATE_DIRECTORY = "createDir";
    public static final String CHECK_DEVICES = "checkDevices";
    public static final String DELETE_FILE = "deleteFile";
    
    /**
     * Returns true after every branch except a JSON failure in invokeString, which returns false;
     * an action no branch matches also returns true, without any callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        
        if( action.equalsIgnoreCase(INVOKE_STRING) ) {
            // Version and billing come from static fields that onCreate fills; before that they
            // hold "Unknown" and 0. Billing is sent as the integer 0 or 1.
            JSONObject objParam = new JSONObject();
                
            try {
                objParam.put(AppInfo.TOKEN_INVOKE_STRING, SuperflashcardActivity.invokeString);
                objParam.put(AppInfo.TOKEN_VERSION, SuperflashcardActivity.version);
                objParam.put(AppInfo.TOKEN_PACKAGE_NAME, cordova.getActivity().getApplicationContext().getPackageName());
                objParam.put(AppInfo.TOKEN_INAPP_BILLING_SUPPORTED, SuperflashcardActivity.inAppBillingSupported);
                    
            } catch (JSONException e) {
                return false;
            }
        
            Log.d("bhinc", objParam.toString());
            callbackContext.success(objParam);
            
        } else if( action.equalsIgnoreCase(CREATE_DIRECTORY) ) {
            

            final JSONObject objParam = new JSONObject();
        
            try 
            {               
                final String storageDirectoryPath = args.getString(0);
                // Stores the path with exactly one trailing slash for later concatenation:
                // "/sdcard/app/" becomes "/sdcard/app//" after the append, and the replace turns
                // it back into "/sdcard/app/".
                SuperflashcardActivity.storageDirectory = storageDirectoryPath + "/";
                SuperflashcardActivity.storageDirectory = SuperflashcardActivity.storageDirectory.replaceAll("//", "/");
                File storageDirectory = new File(storageDirectoryPath);
        
                // The script is answered here, before the multimedia folders below are made, so
                // its success does not mean those folders exist yet. A directory that already
                // exists counts as success with status "1".
                if( !storageDirectory.exists() )
                {
                    
                    boolean dirExist = storageDirectory.mkdirs();
                    objParam.put("status", dirExist ? "1" : "0");
        
                    if( dirExist ) 
                            callbackContext.success(objParam);
                    else 
                            callbackContext.error(0);
                        
                } else 
                    {
                        objParam.put("status", "1");
                        callbackContext.success(objParam);
                    }
        
                // mkdirs also creates missing parents, so the multimedia folder appears together
                // with its sound child; a failure here is never reported to the script.
                File storageDirectorySound = new File(SuperflashcardActivity.storageDirectory + "multimedia/sound/");

                if( !storageDirectorySound.exists() )
                {
                    boolean dirExist = storageDirectorySound.mkdirs();
        
                    if( dirExist ) System.out.println("ok");
        
                }

                // An empty .nomedia file tells the Android media scanner to skip the folder;
                // createNewFile leaves an existing file in place.
                File nomediaSound 		= new File(SuperflashcardActivity.storageDirectory + "multimedia/sound/.nomedia");
                nomediaSound.createNewFile();
        

                File storageDirectoryImage = new File(SuperflashcardActivity.storageDirectory + "multimedia/images/");
        
                if( !storageDirectoryImage.exists() )
                {
                    boolean dirExist = storageDirectoryImage.mkdirs();
        
                    if( dirExist ) System.out.println("ok");
        
                }
                
                File nomediaImage	= new File(SuperflashcardActivity.storageDirectory + "multimedia/images/.nomedia");
                nomediaImage.createNewFile();

                // Only the PLAYBOOK build copies the bundled www/data assets into the storage
                // directory just fixed.
                if (SuperflashcardActivity.targetMarket == SuperflashcardActivity.MARKET.PLAYBOOK ) {
                    BHPlugins.copyFileOrDir(cordova,"www/data", SuperflashcardActivity.storageDirectory + "data/");
                }
                
            
            }
            catch (JSONException e) 
            {
        	    // If args has no string at index 0, the script gets no callback at all, because
        	    // both handlers only print the trace.
        	    e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        
        } else if( action.equalsIgnoreCase(CHECK_DEVICES) ) {
            try {
                final JSONObject objParam = new JSONObject();
                PackageManager packageManager = SuperflashcardActivity.eInstance.getPackageManager() ;
            
                // Each feature key appears only when the device reports that feature, always with
                // the string "true"; a device with none of them gets an empty object.
                if( packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ) {
                    objParam.put("camera", "true");
                }
            
                if( packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ) {
                    objParam.put("camera_front", "true");
                }
            
                if( packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ) {
                    objParam.put("microphone","true");
                }
            
                callbackContext.success(objParam);
            }
            catch (Exception e) {
            }
        
        
        } else if( action.equalsIgnoreCase(DELETE_FILE) ) {
            try {
                String fileName = args.getString(0);
                // The name is resolved under the fixed /mnt/sdcard/ root, and delete runs only
                // when the canonical path stays inside it. Any failure, including an exception
                // from the path check, answers error(0).
                File baseDirectory = new File("/mnt/sdcard/");
                File file = new File("/mnt/sdcard/" + fileName);
                boolean deleted = isInsideDirectory(baseDirectory, file) && file.delete();
                Log.d("Delete", "" + deleted);
                if (deleted)
                    callbackContext.success(fileName);
                else
                    callbackContext.error(0);
            }
            catch (Exception e) {
                callbackContext.error(0);
            }
        
            
        } else if( action.equalsIgnoreCase("fileExists") ) {
                
                
                String pathToFile = null;
                try {
                   // Builds a database path in the app's private databases folder and adds ".db":
                   // the argument "cards" gives /data/data/ + packageName + /databases/cards.db.
                   pathToFile = "/data/data/" + SuperflashcardActivity.packageName + "/databases/" + args.get(0) + ".db";
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                File dir = new File(pathToFile);
                if (dir.exists()){
                        Log.d("FILEEXIST", pathToFile);
                        callbackContext.success("File exists");
                }
                else
                        callbackContext.error("File does not exist");
                
        } else if (action.equalsIgnoreCase("checkFileExists")) {
            JSONObject objParam = new JSONObject();
            try {
                // Accepts any path, trimmed of surrounding spaces. It always answers success with
                // status 1 or 0 as integers, unlike the string status of createDir; only a missing
                // argument answers error.
                String pathToFile = args.getString(0).trim();
                        
                File dir = new File(pathToFile);
                if (dir.exists()){
                        Log.d("FILEEXIST", pathToFile);
                                objParam.put("status", 1);
                        }
                else
                        objParam.put("status", 0);
                callbackContext.success(objParam);
            }
            catch (JSONException e) {
                callbackContext.error(0);
                e.printStackTrace();
            }
        }
        return true;
    }

    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
     * stops a sibling such as /mnt/sdcard2 from matching /mnt/sdcard/, and "../etc/x" resolves
     * outside the base, giving false.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * AssetManager.list returns no entries for a plain file, so that case copies one file. Each
     * child of a folder is visited with the same target, which flattens nested folders into
     * toCopy. toCopy must end with a slash, because file names are appended to it directly.
     */
    public static void copyFileOrDir(CordovaInterface cordova, String path, String toCopy) {
        AssetManager assetManager = cordova.getActivity().getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(cordova, path, toCopy);
 
            } else {
                File dir = new File(toCopy);
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(cordova, path + "/" + assets[i], toCopy);
                }
            }
        } catch (IOException ex) {
        Log.e("tag", "I/O Exception", ex);
        }
    }
    
    /**
     * Writes the asset under its last path segment: "www/data/cards.db" with target "/x/data/"
     * becomes "/x/data/cards.db". An existing file of that name is truncated and rewritten.
     */
    private static void copyFile(CordovaInterface cordova, String filename, String toCopy) {
        AssetManager assetManager = cordova.getActivity().getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            newFileName = toCopy + (filename.contains("/") ? filename.substring(filename.lastIndexOf("/")+1) : filename);
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Streams are set to null after a normal close, so the finally block closes them only
            // when the copy stopped early.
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
