/*
 * Runs a stream decoder from the jl_audio_decode library and forwards its events to abstract hooks
 * that a subclass implements. initOpus creates the manager and starts a decode stream at once. If
 * creation throws OpusException, the manager stays null and setupOpusManager and decodeOpusData
 * only log an error. Chunks passed to decodeOpusData are written to that stream, and decoded
 * output comes back through onOpusDecoded. Subclasses change the stream settings by overriding
 * getOpusConfig or getOpusParam.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import com.bralavan.outeyeai.record.opus.OpusConfiguration;
import com.bralavan.outeyeai.record.opus.OpusParam;
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;
import com.jieli.jl_audio_decode.opus.model.OpusOption;

public abstract class BaseManager {
    private static final String TAG = "BaseManager";
    private OpusManager mOpusManager;

    public final void initOpus() {
        try {
            mOpusManager = new OpusManager();
            setupOpusManager();
        } catch (OpusException e) {
            Log.e(TAG, "initOpus: Failed to init OpusManager. ", e);
            mOpusManager = null;
        }
    }

    public final void setupOpusManager() {
        if (mOpusManager == null) {
            Log.e(TAG, "setupOpusManager: mOpusManager is null, call initOpus before");
            return;
        }
        // Both hooks run on each setup, and the stream options below are read from
        // param.getOption(), not from the config directly.
        OpusParam param = getOpusParam(getOpusConfig());
        OnDecodeStreamCallback onDecodeStreamCallback = new OnDecodeStreamCallback() {
            @Override
            public void onDecodeStream(byte[] bytes) {
                Log.d(TAG, "decodeOpusStream: onDecodeStream ---> " + bytes.length);
                BaseManager.this.onOpusDecoded(bytes);
            }

            @Override
            public void onStart() {
                Log.i(TAG, "decodeOpusStream: onStart");
                // Subclasses receive the same option object the stream was started with.
                BaseManager.this.onOpusDecodeStart(param.getOption());
            }

            @Override
            public void onComplete(String s) {
                Log.d(TAG, "decodeOpusStream: onComplete : " + s);
                BaseManager.this.onOpusDecodeComplete(s);
            }

            @Override
            public void onError(int i, String s) {
                Log.w(TAG, "decodeOpusStream: onError : " + i + ", " + s);
                BaseManager.this.onOpusDecodeError(i, s);
            }
        };

        // Only the header flag, channel count, sample rate and packet size are passed on; the
        // other param settings made in getOpusParam are not used here.
        mOpusManager.startDecodeStream(new OpusOption()
                .setHasHead(param.getOption().isHasHead())
                .setChannel(param.getOption().getChannel())
                .setSampleRate(param.getOption().getSampleRate())
                .setPacketSize(param.getOption().getPacketSize()), onDecodeStreamCallback);
    }

    public final void decodeOpusData(byte[] data) {
        if (mOpusManager == null) {
            Log.e(TAG, "setupOpusManager: mOpusManager is null, call initOpus before");
            return;
        }
        mOpusManager.writeAudioStream(data);
    }

    public abstract void onOpusDecoded(byte[] data);

    public abstract void onOpusDecodeStart(OpusConfiguration config);

    public abstract void onOpusDecodeComplete(String msg);

    public abstract void onOpusDecodeError(int errorCode, String err);

    public OpusConfiguration getOpusConfig() {
        // Defaults: no header, packet size 40, 16000 Hz, one channel.
        return new OpusConfiguration()
                .setHasHead(false)
                .setPacketSize(40)
                .setSampleRate(16000)
                .setChannel(1);
    }

    public OpusParam getOpusParam(OpusConfiguration config) {
        return new OpusParam(config).setWay(0)
                .setPlayAudio(false);
    }
}
