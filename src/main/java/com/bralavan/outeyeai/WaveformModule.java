/*
 * Gives React Native a loudness outline of a local or remote audio file, and a way to empty its
 * cache. getWaveform runs each request on a new thread. It checks a JSON cache keyed by the MD5 of
 * the URI and downloads http(s) sources into the app cache. It then reads the first audio track
 * with MediaExtractor, turns one encoded sample per 250 ms step into a 0–100 level, and writes the
 * JSON array to the cache before resolving it. A static set shared by every instance keeps one job
 * per URI at a time. clearCache deletes only the JSON cache directory's files.
 */
package com.bralavan.outeyeai;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WaveformModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WaveformModule";
    /**
     * Part of every cache file name, so raising it makes older JSON files unreachable without
     * deleting them; clearCache still removes them because it empties the whole directory.
     */
    private static final int CACHE_VERSION = 11;

    /**
     * Holds the URIs whose jobs are in flight, and is static, so it is shared across module
     * instances. Every read or write happens inside synchronized (runningTasks).
     */
    private static final Set<String> runningTasks =
            new HashSet<>();

    private final ReactApplicationContext reactContext;

    public WaveformModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    public String getName() {
        return "WaveformModule";
    }

    private File getCacheDirFile() {
        // Created on demand so the cache write in getWaveform has a directory to write into; the
        // result of mkdirs is not checked.
        File dir = new File(reactContext.getCacheDir(), "waveform_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File getCacheFile(String id) {
        return new File(getCacheDirFile(), id + "_v" + CACHE_VERSION + ".json");
    }

    /**
     * Returns 32 lowercase hex characters; if the digest cannot be created it falls back to the
     * decimal String.hashCode, which is shorter and collides more easily.
     */
    private String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a leading
                // zero, e.g. byte 0x0A gives "10a" then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(str.hashCode());
        }
    }

    /**
     * Saves the response body as <md5(url)>.mp3 in the app cache root, whatever the real format.
     * Because of the exists check, an earlier copy is reused without contacting the server; the body
     * goes to a part file first, so only a whole one is ever kept.
     */
    private File downloadFile(String url) throws Exception {

        File output = new File(
                reactContext.getCacheDir(),
                md5(url) + ".mp3"
        );

        if (output.exists()) return output;

        HttpURLConnection conn =
                (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.connect();

        File part = new File(output.getPath() + ".part");
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(part)) {

            byte[] buf = new byte[8192];
            int len;

            // read returns -1 at end of stream, so copying stops there; a zero-length read would
            // also stop it.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(output)) throw new IOException("Download not saved: " + output);

        return output;
    }

    /**
     * Returns immediately and does all work on a new thread. The promise resolves with a JSON
     * array string such as "[12,40,0]", or rejects with FILE_NOT_FOUND, NO_AUDIO_TRACK or
     * WAVEFORM_ERROR.
     */
    @ReactMethod
    public void getWaveform(String uri, Promise promise) {

        // A second call for a URI already being processed is rejected with WAVEFORM_RUNNING; the
        // first job's finally block frees the URI.
        synchronized (runningTasks) {
            if (runningTasks.contains(uri)) {
                Log.d(TAG, "waveform already running");
                promise.reject("WAVEFORM_RUNNING", uri);
                return;
            }
            runningTasks.add(uri);
        }

        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            MediaExtractor extractor = null;
            try {
                Log.d(TAG, "waveform start: " + uri);

                String id = md5(uri);
                File cacheFile = getCacheFile(id);

                // A cache hit skips decoding; the early return still passes through finally, so
                // the URI is released.
                if (cacheFile.exists()) {
                    String data = new String(Files.readAllBytes(cacheFile.toPath()));
                    promise.resolve(data);
                    return;
                }

                File input;

                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    input = downloadFile(uri);
                } else {
                    // A file URI's path is decoded, so "a%20b.mp3" names "a b.mp3".
                    String path = uri.startsWith("file://")
                            ? Uri.parse(uri).getPath()
                            : uri;

                    input = new File(path);
                }

                if (!input.exists()) {
                    promise.reject("FILE_NOT_FOUND", uri);
                    return;
                }

                extractor = new MediaExtractor();
                extractor.setDataSource(input.getAbsolutePath());

                MediaFormat format = null;

                // Picks the first track whose MIME type begins with "audio/"; selectTrack must
                // come before getSampleTime and readSampleData return data from it.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);

                    if (mime != null && mime.startsWith("audio/")) {
                        format = f;
                        extractor.selectTrack(i);
                        break;
                    }
                }

                if (format == null) {
                    promise.reject("NO_AUDIO_TRACK", "No audio track");
                    return;
                }

                // Stays 0 when the format has no duration, which only makes the list capacity 1;
                // the loop itself runs until the samples run out.
                long duration = 0;
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                }

                Log.d(TAG, "durationUs=" + duration);

                // 250,000 µs is 0.25 s, so a 10 s track (10,000,000 µs) gives capacity 10,000,000
                // / 250,000 + 1 = 41 points.
                long interval = 250_000;
                int expectedPoints = (int) (duration / interval) + 1;

                List<Integer> points = new ArrayList<>(expectedPoints);

                ByteBuffer buffer = ByteBuffer.allocate(2048);
                byte[] array = buffer.array();

                long nextTargetUs = 0;

                while (true) {

                    long sampleTime = extractor.getSampleTime();

                    if (sampleTime < 0) break;

                    // Samples before the next target are skipped without reading, so each point
                    // comes from the first sample at or after 0, 250 ms, 500 ms and so on.
                    if (sampleTime < nextTargetUs) {
                        extractor.advance();
                        continue;
                    }

                    // The buffer grows to hold a sample larger than it, such as uncompressed audio.
                    long sampleSize = extractor.getSampleSize();
                    if (sampleSize > buffer.capacity()) {
                        buffer = ByteBuffer.allocate((int) sampleSize);
                        array = buffer.array();
                    }
                    int size = extractor.readSampleData(buffer, 0);

                    if (size < 0) break;

                    long sum = 0;

                    // Averages the absolute values of the raw sample bytes read as signed Java
                    // bytes, so each term is 0–128.
                    for (int i = 0; i < size; i++) {
                        sum += Math.abs(array[i]);
                    }

                    int avg = (int) (sum / size);

                    // Scales the average against 127 and caps at 100, e.g. avg 64 gives (int)(64 /
                    // 127.0 * 100) = 50, and avg 128 gives 100.78, capped to 100.
                    int levelPercent =
                            Math.min((int) (avg / 127.0 * 100), 100);

                    points.add(levelPercent);

                    // Resets position and limit so the next readSampleData fills the same backing
                    // array from index 0.
                    buffer.clear();

                    nextTargetUs += interval;

                    extractor.advance();
                }

                Log.d(TAG, "waveform points=" + points.size());

                StringBuilder sb = new StringBuilder(points.size() * 3 + 2);

                sb.append("[");

                for (int i = 0; i < points.size(); i++) {
                    sb.append(points.get(i));
                    if (i < points.size() - 1) sb.append(",");
                }

                sb.append("]");

                // The cache is written before the promise resolves, so any later call for this URI
                // reads the file instead of decoding again.
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    fos.write(sb.toString().getBytes());
                }

                promise.resolve(sb.toString());

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "waveform done cost=" + (endTime - startTime) + "ms");

            } catch (Exception e) {
                Log.e(TAG, "waveform error", e);
                promise.reject("WAVEFORM_ERROR", e.getMessage());
            } finally {
                // Runs on success, early return and error alike, so the extractor is released and
                // a failed URI can be requested again.
                if (extractor != null) extractor.release();
                synchronized (runningTasks) {
                    runningTasks.remove(uri);
                }
            }

        }).start();
    }

    /**
     * Resolves with the number of files actually deleted; downloaded .mp3 files live in the cache
     * root and are not touched.
     */
    @ReactMethod
    public void clearCache(Promise promise) {

        try {

            File dir = getCacheDirFile();

            int count = 0;

            if (dir.exists()) {

                File[] files = dir.listFiles();

                if (files != null) {

                    for (File f : files) {

                        // Only successful deletes are counted; a file that cannot be deleted is
                        // skipped without error.
                        if (f.delete()) {
                            count++;
                        }

                    }

                }

            }

            promise.resolve(count);

        } catch (Exception e) {

            promise.reject("CLEAR_CACHE_ERROR", e);

        }

    }

}
