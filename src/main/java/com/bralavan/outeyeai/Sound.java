/*
 * Plays short sounds by URL through one shared SoundPool, keeping a map from URL to sample id and
 * a disk cache under the app cache directory. playAudio plays a sound at once when the URL already
 * has an id; otherwise loadUri loads the cached file, or downloads it with OkHttp into the cache
 * and then loads it. SoundPool loads finish asynchronously, and the load-complete listener plays
 * each finished sample only while autoplay is set. playAudio sets that flag and preloadAudios
 * clears it. release frees the pool and drops the singleton; the next static call builds a new one
 * whose map starts empty while cached files stay on disk.
 */
package com.bralavan.outeyeai;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Sound {
    private static final String TAG = "Sound";
    /**
     * Built when the class initialises; the static methods rebuild it only after release has set
     * it to null.
     */
    private static Sound sound = new Sound();
    private SoundPool pool;
    // Read and written by the caller, preload and download threads.
    private Map<String, Integer> musics;
    /**
     * One flag for the whole pool: whichever of playAudio or preloadAudios ran last decides
     * whether loads that finish afterwards play.
     */
    private boolean autoplay = false;

    public Sound() {
        // At most 8 sounds play at once, and the music stream type routes them through the media
        // volume.
        pool = new SoundPool.Builder().setMaxStreams(8)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build()).build();
        pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            Log.d(TAG, "onLoadComplete:" + sampleId + " Status:" + status);
            if (status == 0 && autoplay) {
                pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1f);
            }
        });

        musics = new ConcurrentHashMap<>();
    }

    /**
     * The map entry is added when load is called, not when SoundPool reports completion; a
     * download adds its entry only once the file is in the cache.
     */
    private void loadUri(Context ctx, String uri) {
        // Sound not loaded yet, check local cache
        if (!musics.containsKey(uri)) {
            String fileName = cacheFileName(uri);
            Path cached = Paths.get(getCachePath(ctx).toAbsolutePath().toString(), fileName);
            if (Files.exists(cached)) {
                // Load cached file
                int cacheId = pool.load(cached.toAbsolutePath().toString(), 1);
                musics.put(uri, cacheId);
            } else {
                downloadFile(ctx, uri);
            }
        }
    }

    public static void playAudio(Context ctx, String uri) {
        try {
            if (sound == null) {
                sound = new Sound();
            }

            // Sound already loaded
            if (sound.musics.containsKey(uri)) {
                Integer id = sound.musics.get(uri);
                if (id != null) {
                    Log.d(TAG, "play url:" + uri + " id:" + id);
                    sound.pool.play(id, 1.0f, 1.0f, 1, 0, 1f);
                }
            } else {
                // Sound not loaded, load from cache or download and play once loaded.
                Log.d(TAG, "load url:" + uri);
                // Set before loading so the listener plays this sound when its load completes; a
                // preload call before then clears it again.
                sound.autoplay = true;
                sound.loadUri(ctx, uri);
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    public static void preloadAudios(Context ctx, List<String> uris) {
        if (sound == null) {
            sound = new Sound();
        }
        sound.autoplay = false;
        // Loads run one after another on a single background thread, so cache checks and pool.load
        // calls stay off the caller's thread; the downloads themselves run on OkHttp's threads.
        new Thread(()-> uris.forEach(uri -> {
            Log.d(TAG, "preload url:" + uri);
            sound.loadUri(ctx, uri);
        })).start();
    }

    private void downloadFile(Context ctx, String url) {
        Log.d(TAG, "use okhttp to download url: " + url);
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(url).addHeader("Connection", "close") // 避免重用连接
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "download failed: " + url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An error status is no sound: nothing is cached or loaded.
                if (!response.isSuccessful()) {
                    response.close();
                    Log.d(TAG, "download failed: HTTP " + response.code() + " " + url);
                    return;
                }
                Path cacheDir = getCachePath(ctx);
                if (!Files.exists(cacheDir)) {
                    File f = new File(cacheDir.toAbsolutePath().toString());
                    // mkdir creates only the last directory, which is enough because the app cache
                    // directory already exists; if it fails the download is dropped.
                    if (!f.mkdir()) {
                        return;
                    }
                }
                
                InputStream inStream = null;
                FileOutputStream outStream = null;
                // create file. use sha256 hash of url as file name to avoid conflict. The body goes
                // to a part file that becomes this file once complete.
                File file = new File(cacheDir.toAbsolutePath().toString(), cacheFileName(url));
                File part = new File(file.getPath() + ".part");

                try {
                    byte[] buffer = new byte[1024];
                    inStream = Objects.requireNonNull(response.body()).byteStream();
                    outStream = new FileOutputStream(part);
                    int length;
                    while ((length = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, length);
                    }
                    // Flushed and closed before the path is handed to SoundPool.load.
                    outStream.flush();
                    outStream.close();
                    // Because the rename happens only after the whole body is written, a partly
                    // written download never sits under the name loadUri checks for. A failed
                    // download is therefore fetched again on the next request.
                    if (!part.renameTo(file)) {
                        throw new IOException("cache file not written: " + file);
                    }
                    // load new downloaded sound
                    int newId = pool.load(file.getAbsolutePath(), 1);
                    musics.put(url, newId);
                    Log.d(TAG, "download success: " + url);
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + url, e);
                    // Removes the partial file left by a failed read, write or rename.
                    part.delete();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            Log.e(TAG,"close input stream failed : " + url, e);
                        }
                    }

                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "close file output stream failed : " + url, e);
                        }
                    }
                }
            }
        });
    }

    private Path getCachePath(Context ctx) {
        // Uses the application context so the path is the same whatever Context the caller passes.
        return Paths.get(ctx.getApplicationContext().getCacheDir().getPath(), "sound_cache");
    }

    public static String cacheFileName(String url) {
        // For example, a URL ending in /ding.mp3 gives the 64 hex characters of its SHA-256
        // followed by .mp3. A URL with no dot in its last segment gives an empty extension, and
        // the name ends in a bare dot.
        String ext = com.google.common.io.Files.getFileExtension(url);
        String name = Hashing.sha256().hashString(url, StandardCharsets.UTF_8).toString();

        return name + "." + ext;
    }

    public static void release() {
        if (sound == null) {
            return;
        }

        if (sound.pool != null) {
            // Frees all loaded samples; the map is dropped with the pool because its ids belong to
            // that pool.
            sound.pool.release();
        }

        sound.pool = null;
        sound.musics = null;
        sound = null;
    }
}
