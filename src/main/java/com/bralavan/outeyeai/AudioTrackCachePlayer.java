package com.bralavan.outeyeai;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AudioTrackCachePlayer {

    private static final String TAG = "AudioTrackCachePlayer";
    /**
     * Static, so every player instance shares this one thread: a job waits for all earlier jobs
     * from any instance to finish. The daemon flag keeps the thread from holding the process open.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    private MediaPlayer.OnCompletionListener completionListener;

    private String url;
    private Context context;
    private boolean looping = false;
    /**
     * Read only when a new AudioTrack is built, so a change applies from the next new track
     * onward.
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    private MediaCodec codec;
    private AudioTrack audioTrack;

    // 音轨参数缓存
    private int lastSampleRate = -1;
    private int lastChannels = -1;
    private String lastMime = null;

    // 控制标志
    private volatile boolean stopFlag = false;
    /** Counts stop() calls, so a job knows whether it was stopped while it waited in the queue. */
    private volatile int stops = 0;
    private volatile boolean pauseFlag = false;

    /**
     * After reset the url is null, so a prepareAsync without a new source fails in getOrDownload
     * and is only logged.
     */
    public void reset() {
        stop();
        url = null;
    }

    public void setAudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setDataSourceWithDownload(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // The listener is called immediately and with a null player, before any file is fetched or
        // decoded.
        if (listener != null) {
            listener.onPrepared(null);
        }
    }

    public void prepareAsync() {
        int stopsBefore = stops;
        executorService.submit(() -> {
            try {
                File file = getOrDownload(context, url);

                // The finally block releases everything at the end of each job, so a new job
                // nearly always starts with fresh resources. Reuse happens between the passes of
                // one looping job.
                boolean first = audioTrack == null;
                do {
                    // Set at the start of every pass from the stops since this job was queued, so
                    // a stop() before or during the job ends it.
                    stopFlag = stops != stopsBefore;
                    if (stopFlag) break;

                    if (first) {
                        playFileWithNewResources(file);
                        first = false;
                    } else {
                        playFileWithReuseResources(file);
                    }

                    if (looping && !stopFlag) Thread.sleep(50);
                } while (looping && !stopFlag);

                // Completion is reported only for a non-looping play that was not stopped, again
                // with a null player argument.
                if (!looping && completionListener != null && !stopFlag) {
                    completionListener.onCompletion(null);
                }

            } catch (Exception e) {
                Log.e(TAG, "play failed", e);
            } finally {
                // Runs after success, failure or stop, so codec and track never outlive the job.
                releaseResources();
            }
        });
    }

    public void pause() {
        // The flag stalls decodeAndPlay in 50 ms sleeps, and pausing the track halts audio already
        // buffered in it.
        pauseFlag = true;
        if (audioTrack != null) {
            try {
                audioTrack.pause();
            } catch (Exception ignored) {}
        }
    }

    public void resume() {
        pauseFlag = false;
        if (audioTrack != null) {
            try {
                audioTrack.play();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stops the track, which ends a write waiting for room; the decoder thread sees stopFlag at its
     * next check, and its job releases the codec and track when it ends.
     */
    public synchronized void stop() {
        stops++;
        stopFlag = true;
        pauseFlag = false;
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception ignored) {}
        }
    }

    public void release() {
        stop();
    }

    public void start() {}

    /**
     * Builds everything from the first audio track's format: a decoder for its MIME type and a
     * 16-bit PCM stream track at its sample rate. It then starts the track, primes it with 1024
     * zero bytes and decodes to the end. The priming is 256 frames of 16-bit stereo, about 5.8 ms
     * at 44100 Hz.
     */
    private void playFileWithNewResources(File file) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());

            int audioIndex = selectAudioTrack(extractor);
            extractor.selectTrack(audioIndex);

            MediaFormat format = extractor.getTrackFormat(audioIndex);

            lastMime = format.getString(MediaFormat.KEY_MIME);
            lastSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            lastChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            codec = MediaCodec.createDecoderByType(lastMime);
            codec.configure(format, null, null, 0);
            codec.start();

            // The track takes the source's channel layout: mono, stereo, quad, 5.1 or 7.1.
            int channelConfig = switch (lastChannels) {
                case 1 -> AudioFormat.CHANNEL_OUT_MONO;
                case 4 -> AudioFormat.CHANNEL_OUT_QUAD;
                case 6 -> AudioFormat.CHANNEL_OUT_5POINT1;
                case 8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                default -> AudioFormat.CHANNEL_OUT_STEREO;
            };

            int minBufferSize = AudioTrack.getMinBufferSize(
                    lastSampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            audioTrack = new AudioTrack(
                    streamType,
                    lastSampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize * 4,
                    AudioTrack.MODE_STREAM
            );

            audioTrack.play();

            byte[] silence = new byte[1024];
            audioTrack.write(silence, 0, silence.length);

            decodeAndPlay(extractor, codec, audioTrack);
        } finally {
            extractor.release();
        }
    }

    /**
     * Takes the new-resources path when there is no codec or track, or when the new file differs
     * from the cached format in MIME, sample rate or channels. For example, a 44100 Hz stereo file
     * followed by a 22050 Hz mono one releases everything and rebuilds.
     */
    private void playFileWithReuseResources(File file) throws Exception {
        if (codec == null || audioTrack == null) {
            playFileWithNewResources(file);
            return;
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());

            int audioIndex = selectAudioTrack(extractor);
            extractor.selectTrack(audioIndex);

            MediaFormat fmt = extractor.getTrackFormat(audioIndex);

            String mime = fmt.getString(MediaFormat.KEY_MIME);
            int sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            if (!mime.equals(lastMime) || sampleRate != lastSampleRate || channels != lastChannels) {
                releaseResources();
                playFileWithNewResources(file);
                return;
            }

            // The previous pass ended with end-of-stream, and flushing clears that so the codec
            // accepts input again.
            codec.flush();

            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }

            decodeAndPlay(extractor, codec, audioTrack);
        } finally {
            extractor.release();
        }
    }

    /**
     * Each iteration feeds at most one compressed sample into the codec and drains at most one PCM
     * buffer into the track. This repeats until the end-of-stream flag comes out of the codec or
     * stopFlag is set.
     */
    private void decodeAndPlay(MediaExtractor extractor, MediaCodec codec, AudioTrack track) {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean inputDone = false;
        boolean outputDone = false;

        while (!outputDone && !stopFlag) {

            // ===== 暂停控制 =====
            while (pauseFlag && !stopFlag) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (stopFlag) break;

            // ===== 输入 =====
            if (!inputDone) {

                // Both dequeue calls wait up to 10000 µs (10 ms). A negative index means nothing
                // is ready yet, and the loop simply tries again.
                int inIndex = codec.dequeueInputBuffer(10000);

                if (inIndex >= 0) {

                    ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);

                    if (inputBuffer != null) {

                        int sampleSize = extractor.readSampleData(inputBuffer, 0);

                        // A negative size means the extractor has no more samples, so an empty
                        // buffer carrying the end-of-stream flag is queued instead.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(
                                    inIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(
                                    inIndex,
                                    0,
                                    sampleSize,
                                    extractor.getSampleTime(),
                                    0
                            );
                            extractor.advance();
                        }
                    }
                }
            }

            // ===== 输出 =====
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);

            // Negative results such as format-changed or try-again are skipped without action.
            if (outIndex >= 0) {

                ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);

                if (outputBuffer != null) {

                    // Copies bufferInfo.size bytes, starting at the buffer's current position.
                    byte[] chunk = new byte[bufferInfo.size];
                    outputBuffer.get(chunk);
                    outputBuffer.clear();

                    if (track != null && !stopFlag) {
                        try {
                            // In stream mode this write blocks until the track has room, which
                            // paces decoding to playback speed.
                            track.write(chunk, 0, chunk.length);
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "AudioTrack write failed, track may have been stopped", e);
                        }
                    }
                }

                codec.releaseOutputBuffer(outIndex, false);

                // The buffer carrying this flag is the last one, so output stops only after it has
                // been written and released.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }

            }
        }

        // Waits for the tail of the audio to drain: the last buffer's timestamp in ms plus 50,
        // capped at 500 ms. A clip ending at 0.2 s waits 250 ms; any clip ending after 0.45 s
        // waits 500 ms.
        if (!looping && track != null) {
            try {
                int sleepMs = Math.min(
                        (int) (bufferInfo.presentationTimeUs / 1000) + 50,
                        500
                );
                Thread.sleep(sleepMs);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Each resource is released even if the other fails, and the fields are nulled either way. The
     * format cache is also cleared, so the next pass builds from scratch.
     */
    private synchronized void releaseResources() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception ignored) {
            } finally {
                audioTrack = null;
            }
        }

        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception ignored) {
            } finally {
                codec = null;
            }
        }

        lastMime = null;
        lastSampleRate = -1;
        lastChannels = -1;
    }

    private int selectAudioTrack(MediaExtractor extractor) {
        // Returns the first track whose MIME type starts with audio/. A file without one throws,
        // and prepareAsync logs this as a failed play.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        throw new RuntimeException("No audio track found");
    }

    private File getOrDownload(Context context, String url) throws Exception {
        final String LOCAL_PREFIX = "file://";

        if (url.startsWith(LOCAL_PREFIX)) {
            String filePath = url.substring(LOCAL_PREFIX.length());
            File localFile = new File(filePath);
            if (localFile.exists()) {
                Log.d(TAG, "Using local file: " + filePath);
                return localFile;
            } else {
                throw new FileNotFoundException("Local file not found: " + filePath);
            }
        }

        File cacheDir = Paths.get(context.getCacheDir().getAbsolutePath(), "sound_cache").toFile();
        if (!cacheDir.exists()) cacheDir.mkdirs();

        File cached = new File(cacheDir, cacheFileName(url));
        // A cache hit returns without any network call.
        if (cached.exists()) return cached;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Connection", "close")
                .build();
        // Runs synchronously on the executor thread, with a new client per download.
        Response response = client.newCall(request).execute();

        // 不缓存错误响应
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Download failed: HTTP " + response.code());
        }

        // The body is streamed in 8 KB chunks into a part file, which becomes the cache file only
        // once the whole body is in.
        File part = new File(cacheDir, cached.getName() + ".part");
        try (Response body = response; InputStream is = Objects.requireNonNull(body.body()).byteStream();
             FileOutputStream fos = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) fos.write(buffer, 0, len);

            fos.flush();
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(cached)) throw new IOException("Cache file not written: " + cached);

        return cached;
    }

    /**
     * Produces the 64-character hex SHA-256 of the URL plus the URL's extension as returned by
     * Guava. For ".../b.mp3" that gives a hex name ending ".mp3"; a URL with no dot in its last
     * segment gives a name ending in a bare ".".
     */
    public static String cacheFileName(String url) {
        String ext = Files.getFileExtension(url);
        String name = Hashing.sha256().hashString(url, StandardCharsets.UTF_8).toString();
        return name + "." + ext;
    }
}
