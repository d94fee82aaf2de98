/*
 * A MediaPlayer that keeps downloaded audio in a sound_cache folder under the app cache directory,
 * with each file named by the URL's SHA-256 digest plus its extension. setDataSourceWithCache
 * always plays from a local file, downloading first on a miss and setting the data source from the
 * download callback. setDataSourceWithDownload streams the URL directly on a miss and downloads
 * alongside it only to fill the cache for next time. Downloads run asynchronously through OkHttp,
 * write to a .part file and are renamed on completion, so a cache file appears only after a full
 * successful response. The error listener is copied into a field so preload failures can be
 * reported through it.
 */
package com.bralavan.outeyeai;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CacheAudioPlayer extends MediaPlayer {

    private static final String TAG = "CacheAudioPlayer";
    /**
     * Kept because MediaPlayer offers no getter for the listener it was given.
     */
    private OnErrorListener errorListener;

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        errorListener = listener;
    }

    /** A failed preload is told to the error listener, since the player gets no data source. */
    private void preloadFailed(boolean preload) {
        if (preload && errorListener != null) {
            // Reported as what MEDIA_ERROR_UNKNOWN, extra MEDIA_ERROR_IO. The call runs on
            // OkHttp's callback thread, not the thread that set the source.
            errorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
    }

    /**
     * On a cache hit, the data source is set before this returns. On a miss, it is set later on an
     * OkHttp thread once the download finishes, so callers cannot prepare right after this call.
     * A failed download is reported to the OnErrorListener.
     */
    public void setDataSourceWithCache(Context context, String url) throws  IOException, IllegalArgumentException, IllegalStateException, SecurityException {

        String cacheFileName = cacheFileName(url);
        Path cacheFilePath = Paths.get(getCachePath(context).toAbsolutePath().toString(), cacheFileName);
        boolean cacheExists = Files.exists(cacheFilePath);

        if(cacheExists){
            String path = cacheFilePath.toAbsolutePath().toString();
            Log.d(TAG, "use cached audio path: " + path);
            this.setDataSource(path);
        } else {
            downloadFile(context, url, true);
        }
    }

    /**
     * On a miss the player streams from the URL at once, and the download only fills the cache for
     * the next call. A failed download here is only logged, because preload is false.
     */
    public void setDataSourceWithDownload(Context context, String url) throws  IOException, IllegalArgumentException, IllegalStateException, SecurityException {

        String cacheFileName = cacheFileName(url);
        Path cacheFilePath = Paths.get(getCachePath(context).toAbsolutePath().toString(), cacheFileName);
        boolean cacheExists = Files.exists(cacheFilePath);

        if (cacheExists){
            String path = cacheFilePath.toAbsolutePath().toString();
            Log.d(TAG, "use cached audio path: " + path);
            this.setDataSource(path);
        } else {
            // The source is set before the download starts, so if setDataSource throws, the
            // exception reaches the caller and no download is started.
            this.setDataSource(url);
            downloadFile(context, url, false);
        }
    }

    private void downloadFile(Context context, String url, boolean preload) {

        Log.d(TAG, "use okhttp to download url: " + url);

        // A new client is built for each download, and the Connection: close header asks the
        // server not to keep the connection open.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Connection", "close")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "download failed: " + url);
                // Network errors before any response take this path. Only preload calls tell the
                // error listener.
                preloadFailed(preload);
            }
            @Override
            public void onResponse(Call call, final Response response) {
                // An error status is no audio: nothing is cached.
                if (!response.isSuccessful()) {
                    response.close();
                    Log.d(TAG, "download failed: HTTP " + response.code() + " " + url);
                    preloadFailed(preload);
                    return;
                }

                Path cachePath = getCachePath(context);
                boolean cacheExists = Files.exists(cachePath);

                if (!cacheExists) {
                    // mkdir creates only the sound_cache folder itself, below the app cache
                    // directory.
                    cacheExists = new File(cachePath.toAbsolutePath().toString()).mkdir();
                }

                if(cacheExists){

                    InputStream is = null;
                    byte[] buf = new byte[1024];
                    int len;
                    FileOutputStream fos = null;
                    // 储存下载文件的目录
                    File file = new File(cachePath.toAbsolutePath().toString(), cacheFileName(url));
                    // The body goes to a part file that becomes the cache file once complete.
                    File part = new File(file.getPath() + ".part");
                    try {
                        is = Objects.requireNonNull(response.body()).byteStream();
                        fos = new FileOutputStream(part);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        // The stream is closed before the rename so every byte is on disk first.
                        // The second close in finally then does nothing harmful.
                        fos.close();
                        if (!part.renameTo(file)) {
                            throw new IOException("cache file not written: " + file);
                        }
                        if (preload) {
                            // On preload the data source is set here, on OkHttp's thread. If this
                            // throws, the renamed cache file stays, and the error listener is
                            // still told.
                            CacheAudioPlayer.this.setDataSource(file.getAbsolutePath());
                        }
                        //下载成功
                        Log.d(TAG, "download success: " + url);
                    } catch (Exception e) {
                        Log.e(TAG, "download failed: " + url, e);
                        // Removes a partial body. After a successful rename the part file is
                        // already gone, so this does nothing.
                        part.delete();
                        preloadFailed(preload);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "close input stream failed : " + url, e);
                        }
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "close file output stream failed : " + url, e);
                        }
                    }
                }
            }
        });
    }

    private Path getCachePath(Context context) {
        return Paths.get(context.getApplicationContext().getCacheDir().getPath(), "sound_cache");
    }

    /**
     * The digest is 64 hex characters. Guava takes the extension as the text after the last dot of
     * the final path segment, so .../b.mp3 gives a name ending in .mp3, and a URL with no dot
     * there gives a name ending in a bare dot.
     */
    public static String cacheFileName(String cacheUrl) {
        String extension = com.google.common.io.Files.getFileExtension(cacheUrl);
        return Hashing.sha256().hashString(cacheUrl, StandardCharsets.UTF_8).toString() + "." + extension;
    }
}
