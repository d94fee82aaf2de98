/*
 * Wraps a Media3 ExoPlayer that plays audio URLs and keeps a copy of each fully streamed file in
 * the app cache directory. The cache key is the MD5 of the URL's decoded text query parameter, or
 * of the whole URL when that parameter is absent, so URLs that differ only in other parameters
 * share one file. play runs on the player's application looper: it stops the current item, then
 * plays the cache file if it exists and is non-empty, or otherwise streams through
 * CacheWritingDataSource. That source copies bytes into a part file and renames it to the cache
 * file only after reading from byte zero to the end. A playback error, or a stop while playing,
 * deletes the current cache file, while natural completion keeps it.
 */
package com.bralavan.outeyeai;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@OptIn(markerClass = UnstableApi.class)
public class ExoCacheAudioPlayer {

    private static final String TAG = "ExoCacheAudioPlayer";

    private final Context context;
    private final SimpleExoPlayer player;
    private final OkHttpClient okHttpClient;

    /**
     * Describe the item most recently passed to play. Both are assigned only inside play, and stop
     * and error handling delete this file.
     */
    private File cacheFile;
    private String currentCacheKey;

    public ExoCacheAudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.okHttpClient = new OkHttpClient();

        this.player = new SimpleExoPlayer.Builder(context).build();
        this.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    Log.d(TAG, "✅ 播放完成，保留缓存: " + currentCacheKey);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.w(TAG, "❌ 播放失败，删除缓存: " + currentCacheKey);
                // A cached file that fails to play is removed too, so the next play of that key
                // goes back to the network.
                deleteCacheFile();
            }
        });
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * 播放 URL，如果缓存文件存在则优先播放缓存
     */
    public void play(String url) {
        runOnPlayerThread(() -> {
            // Runs before cacheFile is reassigned, so it deletes the previous item's file when
            // that item was still playing.
            stopInternal(); // 停止当前播放 & 清除上一个缓存

            currentCacheKey = extractTextMd5FromUrl(url);
            cacheFile = new File(context.getCacheDir(), currentCacheKey + ".cache");

            Log.d(TAG, "播放 URL: " + url);
            Log.d(TAG, "使用 MD5 缓存 key: " + currentCacheKey);

            Uri uri;
            DataSource.Factory factory;

            // A zero-length file counts as absent. The network path then deletes it when the
            // source opens.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // ✅ 直接从缓存播放
                Log.d(TAG, "缓存文件存在，直接播放缓存文件: " + cacheFile.getAbsolutePath());
                uri = Uri.fromFile(cacheFile);
                factory = new DefaultDataSource.Factory(context);
            } else {
                // ✅ 播放网络地址同时写缓存
                Log.d(TAG, "缓存文件不存在，走网络并缓存: " + url);
                uri = Uri.parse(url);
                // ExoPlayer may open a source more than once, for example after a seek, and each
                // open gets a new instance with a fresh part file.
                factory = () -> new CacheWritingDataSource(okHttpClient, cacheFile);
            }

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(mediaSource);
            player.prepare();
            player.play();
        });
    }

    /**
     * 手动停止播放
     */
    public void stop() {
        runOnPlayerThread(this::stopInternal);
    }

    private void stopInternal() {
        // isPlaying is false while paused, buffering or ended. A paused or finished item therefore
        // keeps its file, and only an item that is actively playing loses it.
        if (player.isPlaying()) {
            Log.d(TAG, "⏹ 停止播放，删除缓存文件: " + currentCacheKey);
            deleteCacheFile();
        }
        player.stop();
    }

    public void release() {
        // Queued like play and stop, so release runs after any of them posted earlier.
        runOnPlayerThread(player::release);
    }

    private void runOnPlayerThread(Runnable action) {
        // The application looper is the thread the player was built on. Posting keeps every player
        // call on it, but it also means a call made from that thread still runs later rather than
        // at once.
        Handler handler = new Handler(player.getApplicationLooper());
        handler.post(action);
    }

    private void deleteCacheFile() {
        if (cacheFile != null && cacheFile.exists()) {
            boolean deleted = cacheFile.delete();
            Log.d(TAG, "🗑 删除缓存文件: " + cacheFile.getAbsolutePath() + ", 成功=" + deleted);
        }
    }

    /**
     * 从 URL 中提取 text 参数并生成 MD5
     */
    private String extractTextMd5FromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String text = uri.getQueryParameter("text");
            if (text != null) {
                // getQueryParameter already returns a decoded value, and URLDecoder decodes it
                // again, turning + into a space. If that second pass throws, the catch falls back
                // to hashing the whole URL.
                return md5(URLDecoder.decode(text, StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            Log.e(TAG, "解析 text 失败", e);
        }
        return md5(url);
    }

    /**
     * Returns 32 lowercase hex digits. If MD5 is unavailable it returns the decimal hashCode,
     * which can be negative.
     */
    private String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * 支持同时写入本地缓存的 DataSource
     */
    @OptIn(markerClass = UnstableApi.class)
    private static class CacheWritingDataSource implements DataSource {

        private final OkHttpClient client;
        private final File cacheFile;

        private Uri uri;
        private InputStream inputStream;
        private FileOutputStream outputStream;
        /**
         * Stays -1 when neither the spec nor the response gives a length. Then read never sees 0
         * and runs until the body ends.
         */
        private long bytesRemaining = -1;
        private boolean opened = false;
        // The body is written to partFile, which becomes cacheFile in close() only when it was read
        // from its start to its end.
        private File partFile;
        private boolean fromStart;
        private boolean ended;

        private Response response;
        private ResponseBody responseBody;

        public CacheWritingDataSource(OkHttpClient client, File cacheFile) {
            this.client = client;
            this.cacheFile = cacheFile;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;

            Request.Builder builder = new Request.Builder().url(uri.toString());
            // A seek reopens at a later position, so the request asks the server for the remaining
            // bytes.
            if (dataSpec.position > 0) {
                builder.addHeader("Range", "bytes=" + dataSpec.position + "-");
            }
            Request request = builder.build();

            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // Throwing here leaves opened false, so close() takes its second branch and still
                // closes the response.
                throw new IOException("请求失败，code=" + response.code());
            }

            responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("响应体为空");
            }

            inputStream = responseBody.byteStream();

            // 准备缓存文件
            if (cacheFile.exists()) {
                // A stale cache file is dropped. The body goes to a part file, recreated on every
                // open; one from a ranged open holds only the bytes from that position on and never
                // becomes the cache file.
                cacheFile.delete();
            }
            partFile = new File(cacheFile.getPath() + ".part");
            fromStart = dataSpec.position == 0;
            outputStream = new FileOutputStream(partFile);

            // C.LENGTH_UNSET is -1. contentLength() is also -1 when the server sends no length.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                    ? responseBody.contentLength()
                    : dataSpec.length;

            opened = true;
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Reaching zero ends input even if the body continues, and ended lets close() decide
            // whether to keep the copy.
            if (bytesRemaining == 0) {
                ended = true;
                return C.RESULT_END_OF_INPUT;
            }

            int bytesRead = inputStream.read(buffer, offset, length);
            if (bytesRead == -1) {
                ended = true;
                return C.RESULT_END_OF_INPUT;
            }

            // 写入缓存文件
            outputStream.write(buffer, offset, bytesRead);
            // Each chunk is flushed as it is read, so the part file follows playback progress.
            outputStream.flush();

            bytesRemaining -= bytesRead;
            return bytesRead;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        /**
         * Transfer listeners are dropped, so this source reports no transfer events.
         */
        @Override public void addTransferListener(TransferListener transferListener) {}

        @Override
        public void close() throws IOException {
            // The opened flag makes a second close a no-op. A failure closing the file is only
            // logged, so the network streams are still closed. A response whose open failed is
            // closed too.
            if (opened) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "关闭缓存文件流失败", e);
                }
                // Example: an open at position 0 that is read to its end is renamed to cacheFile.
                // An open after a seek, or one closed early, has its part file deleted, and since
                // open already removed the old cache file, nothing is cached.
                if (!(fromStart && ended && partFile.renameTo(cacheFile))) {
                    partFile.delete();
                }
                inputStream.close();
                responseBody.close();
                response.close();
                opened = false;
            } else if (response != null) {
                response.close();
                response = null;
            }
        }
    }
}
