/*
 * Wraps an OpusManager encode stream: the constructor starts it, encodeOpusAudio feeds PCM in, and
 * each encoded chunk comes back through EncoderCallback.onOpusStream.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;

public class BleOpusEncoder {
    private static final String TAG = "BleOpusEncoder";
    private OpusManager opusManager;
    private EncoderCallback cb;

    /**
     * Only OpusException is caught and logged; if OpusManager construction fails, opusManager
     * stays null and later encode calls just log a warning.
     */
    public BleOpusEncoder(EncoderCallback cb) {
        try {
            opusManager = new OpusManager();
            this.cb = cb;
            initOpusEncoder();
        } catch (OpusException e) {
            Log.e(TAG, "BleOpusEncoder: ", e);
        }
    }

    private void initOpusEncoder() {
        // Encoded chunks are passed straight to cb; the other callbacks only log.
        OnEncodeStreamCallback onEncodeStreamCallback = new OnEncodeStreamCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "decodeOpusStream: onStart");
            }

            @Override
            public void onComplete(String path) {
                Log.i(TAG, "decodeOpusStream: onComplete : " + path);
            }

            @Override
            public void onError(int code, String message) {
                Log.w(TAG, "decodeOpusStream: onError : " + code + ", " + message);
            }

            @Override
            public void onEncodeStream(byte[] chunk) {
                cb.onOpusStream(chunk);
            }
        };
        opusManager.startEncodeStream(onEncodeStreamCallback);
    }

    public void encodeOpusAudio(byte[] pcmData) {
        if (opusManager != null) {
            opusManager.writeEncodeStream(pcmData);
        } else {
            Log.w(TAG, "encodeAudio: opusManager is null");
        }
    }

    /**
     * Releases the encoder and nulls the reference, so repeated calls do nothing and any later
     * encodeOpusAudio only logs; release() does the same.
     */
    public void close() {
        if (opusManager != null) {
            opusManager.release();
            opusManager = null;
        }
    }

    public void release() {
        close();
    }

    public interface EncoderCallback {
        void onOpusStream(byte[] opus);
    }
}
