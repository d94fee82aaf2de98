/*
 * Decodes Opus audio that arrives in a CircularByteStream and hands the decoded chunks to a
 * BleProcessCallback. setAudioStream swaps in a fresh stream from getAudioStream, closing the
 * previous one first. setOpusDecodeConfig builds a new decoder for the configured rate and
 * channels. decodeOpus then reads one buffer per frame entry in the config through blockingRead
 * and decodes each. The output format getters fall back to fixed values while no config is set.
 */
package com.bralavan.outeyeai.record;

import android.media.AudioFormat;
import android.util.Log;

import com.bralavan.outeyeai.util.CircularByteStream;
import com.theeasiestway.opus.Opus;

import java.io.IOException;

public abstract class BleBaseProcesser implements BleProcesser {
    private static final String TAG = "BleBaseProcesser";

    protected CircularByteStream stream;
    protected BleProcessCallback callback;
    protected Opus codec;
    protected OpusDecodeConfig config;
    protected boolean isAudioStarted;

    @Override
    public void setAudioStream() {
        if (stream != null) {
            // Closing the old stream also calls onAudioStopped when a callback is set.
            closeAudioStream();
        }
        stream = getAudioStream();
        isAudioStarted = false;
    }

    @Override
    public void setOpusDecodeConfig(OpusDecodeConfig config) {
        this.config = config;
        // Replaces any earlier decoder, so a config change takes effect on the next decodeOpus
        // call.
        codec = new Opus();
        codec.decoderInit(this.config.getSampleRate(), this.config.getChannels());
    }

    @Override
    public void setBleProcessCallback(BleProcessCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getChannels() {
        // These defaults (CHANNEL_OUT_MONO, 16000, 2) apply until setOpusDecodeConfig is called.
        return config == null ? AudioFormat.CHANNEL_OUT_MONO : config.getChannel();
    }

    @Override
    public int getSampleRate() {
        return config == null ? 16000 : config.getRate();
    }

    @Override
    public int getBitDepth() {
        return config == null ? 2 : config.getBitDepth();
    }

    @Override
    public void closeAudioStream() {
        try {
            if (stream != null) {
                // Input is closed before output; an IOException from either is logged, leaves the
                // stream field set and skips onAudioStopped.
                stream.getInputStream().close();
            }
            if (stream != null) {
                stream.getOutputStream().close();
            }
            stream = null;
            if (callback != null) {
                callback.onAudioStopped();
            }
        } catch (IOException e) {
            Log.e(TAG, "closeAudioStream: ", e);
        }
    }

    @Override
    public void decodeOpus() throws IOException {
        // A missing config, stream or callback makes the call return with nothing read.
        if (config == null || stream == null || callback == null) {
            Log.w(TAG, "decodeOpus: failed, config, stream or callback is null");
            return;
        }

        if (codec == null) {
            Log.e(TAG, "decodeOpus: audio decoder not found.");
            return;
        }

        OpusDecodeFrameConfig[] frames = config.getFrames();
        // last read length carries over to the next frame
        int length = 0;
        for (OpusDecodeFrameConfig frame : frames) {
            // Each entry gives its own byte count to read and frame size to decode with, and each
            // gets a fresh buffer.
            byte[] buff = new byte[frame.getBytesCount()];
            if (stream != null) {
                length = stream.blockingRead(buff, 0, buff.length);
            }
            // A read of zero or less skips the decode for this entry and moves on to the next.
            if (length > 0 && codec != null) {
                byte[] decode = codec.decode(buff, frame.getFrameSize());
                // A null result from the decoder is only logged, and that frame is dropped.
                if (decode != null) {
                    callback.writeAudio(decode);
                    Log.d("Opus", "decoded chunk size: " + decode.length + " buffer size: " + buff.length);
                } else {
                    Log.w("Opus", "decoded opus audio failed, length: " + length + " buff length: " + buff.length);
                }
            }
        }
    }

    @Override
    public int getUpgradePacketLength() {
        return 128;
    }

    @Override
    public byte getUpgradeFillByte() {
        return 0;
    }
}
