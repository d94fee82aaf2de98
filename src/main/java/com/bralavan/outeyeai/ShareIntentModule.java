/*
 * Turns Android share intents into file entries for JavaScript. handleShareIntent reads one or
 * several stream URIs, copies each into the app cache, and builds maps holding the path and
 * display name. The list is emitted as "ShareIntentReceived" right away if JavaScript has called
 * notifyJsReady; otherwise it waits in pendingSharedFiles until notifyJsReady or getSharedFiles
 * sends it. The static instance is set by the constructor so native code can pass intents in
 * through getInstance.
 */
package com.bralavan.outeyeai;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ShareIntentModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ShareIntentModule";
    /**
     * Points to the most recently constructed module; it stays null until the React context
     * creates one.
     */
    private static ShareIntentModule instance;
    private final ReactApplicationContext reactContext;
    /**
     * Holds at most one batch; a newer share that arrives before JavaScript is ready replaces it
     * rather than merging.
     */
    private WritableArray pendingSharedFiles = null;
    /**
     * Once true it is never reset, so every later share is emitted immediately.
     */
    private boolean jsReady = false;

    public ShareIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        instance = this;
    }

    public static ShareIntentModule getInstance() {
        return instance;
    }

    @Override
    public String getName() {
        return "ShareIntentModule";
    }

    /**
     * Handles only ACTION_SEND and ACTION_SEND_MULTIPLE; other actions, a null intent, or URIs
     * that all fail processing produce no event.
     */
    public void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        WritableArray files = Arguments.createArray();

        if (Intent.ACTION_SEND.equals(action)) {
            Parcelable streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                // Assumes the EXTRA_STREAM parcelable is a Uri, as share intents provide.
                Uri uri = (Uri) streamUri;
                WritableMap fileMap = processUri(uri);
                if (fileMap != null) {
                    files.pushMap(fileMap);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Parcelable> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamUris != null) {
                for (Parcelable streamUri : streamUris) {
                    Uri uri = (Uri) streamUri;
                    WritableMap fileMap = processUri(uri);
                    if (fileMap != null) {
                        files.pushMap(fileMap);
                    }
                }
            }
        }

        // Hold the files until JS is ready to receive the event
        if (files.size() > 0) {
            // Sends nothing when the list is empty, so a pending batch is not overwritten by an
            // empty one.
            if (jsReady) {
                sendEvent("ShareIntentReceived", files);
            } else {
                pendingSharedFiles = files;
            }
        }
    }

    private WritableMap processUri(Uri uri) {
        try {
            // A file URI into this app's own storage is not another app's share.
            if ("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(reactContext.getDataDir().getCanonicalPath() + File.separator)) return null;
            WritableMap fileMap = Arguments.createMap();
            String fileName = getFileName(uri);
            String localPath = copyToCache(uri);

            if (localPath != null) {
                fileMap.putString("uri", localPath);
            } else {
                fileMap.putString("uri", uri.toString());
            }
            fileMap.putString("name", fileName != null ? fileName : "unknown");
            fileMap.putString("fileName", fileName != null ? fileName : "unknown");
            return fileMap;
        } catch (Exception e) {
            Log.e(TAG, "processUri error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the content provider's display name first, then the last path segment. Example: a path
     * of /storage/docs/report.pdf gives "report.pdf". It returns null when neither is available.
     */
    private String getFileName(Uri uri) {
        String result = null;
        ContentResolver cr = reactContext.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    result = cursor.getString(nameIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    private String copyToCache(Uri uri) {
        try {
            String fileName = getFileName(uri);
            if (fileName == null) {
                fileName = "shared_file_" + System.currentTimeMillis();
            }
            // Keep only the last path segment so the copy stays inside the cache dir
            fileName = new File(fileName).getName();

            File cacheDir = reactContext.getCacheDir();
            File outputFile = new File(cacheDir, fileName);

            // Append a counter to avoid overwriting an existing file
            int counter = 1;
            // The base and extension come from the unchanged fileName each time. Example: with
            // photo.jpg taken it tries photo_1.jpg, then photo_2.jpg. A name like .hidden, with
            // its dot at index 0, has no extension and becomes .hidden_1.
            while (outputFile.exists()) {
                int dotIndex = fileName.lastIndexOf('.');
                String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
                String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
                outputFile = new File(cacheDir, baseName + "_" + counter + extension);
                counter++;
            }

            ContentResolver cr = reactContext.getContentResolver();
            InputStream inputStream = cr.openInputStream(uri);
            // A null stream means the provider returned nothing, so no cache file is written.
            if (inputStream == null) return null;

            try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }

            return "file://" + outputFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copyToCache error: " + e.getMessage());
            return null;
        }
    }

    private void sendEvent(String eventName, WritableArray params) {
        // Without an active React instance the event is silently dropped.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }

    @ReactMethod
    public void getSharedFiles() {
        // Clears the batch after sending, even if sendEvent dropped it for lack of an active
        // instance.
        if (pendingSharedFiles != null && pendingSharedFiles.size() > 0) {
            sendEvent("ShareIntentReceived", pendingSharedFiles);
            pendingSharedFiles = null;
        }
    }

    @ReactMethod
    public void clearSharedFiles() {
        // Discards a batch JavaScript does not want, so a later notifyJsReady will not deliver it.
        pendingSharedFiles = null;
    }

    @ReactMethod
    public void notifyJsReady() {
        // Set before the post, so shares arriving from now on are sent directly instead of queued.
        jsReady = true;
        if (pendingSharedFiles != null && pendingSharedFiles.size() > 0) {
            // Delivered on the main thread after the current call returns; the batch is cleared
            // only once it has been sent.
            new Handler(Looper.getMainLooper()).post(() -> {
                sendEvent("ShareIntentReceived", pendingSharedFiles);
                pendingSharedFiles = null;
            });
        }
    }
}
