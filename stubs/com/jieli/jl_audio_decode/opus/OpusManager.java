// Stand-in for JieLi's jl_audio_decode OpusManager (not served): real Opus stream decode/encode handed on
// to the served concentus library. Without a head, each packet is packetSize bytes (decode) and each
// encoded 20 ms frame is a constant-bitrate packet of 40 bytes per channel (encode).
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.model.OpusOption;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class OpusManager {
    private static final int ENCODE_PACKET_BYTES = 40;
    private OpusDecoder decoder;
    private OpusOption decodeOption;
    private OnDecodeStreamCallback decodeCallback;
    private final ByteArrayOutputStream decodePending = new ByteArrayOutputStream();
    private OpusEncoder encoder;
    private OnEncodeStreamCallback encodeCallback;
    private final ByteArrayOutputStream encodePending = new ByteArrayOutputStream();
    private int encodeChannels = 1;
    private int encodeRate = 16000;

    public OpusManager() throws OpusException {
    }

    public synchronized void startDecodeStream(OpusOption option, OnDecodeStreamCallback callback) {
        try {
            decoder = new OpusDecoder(option.getSampleRate(), option.getChannel());
            decodeOption = option;
            decodeCallback = callback;
            decodePending.reset();
            callback.onStart();
        } catch (Exception e) {
            callback.onError(1, e.getMessage());
        }
    }

    public void writeAudioStream(byte[] data) {
        OnDecodeStreamCallback callback;
        byte[] all;
        synchronized (this) {
            if (decoder == null) return;
            callback = decodeCallback;
            decodePending.write(data, 0, data.length);
            all = decodePending.toByteArray();
            decodePending.reset();
        }
        int size = decodeOption.getPacketSize();
        int off = 0;
        while (all.length - off >= size) {
            byte[] pcm = new byte[5760 * 2 * decodeOption.getChannel()];
            try {
                int samples = decoder.decode(all, off, size, pcm, 0, 5760, false);
                callback.onDecodeStream(Arrays.copyOf(pcm, samples * 2 * decodeOption.getChannel()));
            } catch (Exception e) {
                callback.onError(2, e.getMessage());
            }
            off += size;
        }
        synchronized (this) {
            decodePending.write(all, off, all.length - off);
        }
    }

    public void startEncodeStream(OnEncodeStreamCallback callback) {
        try {
            encoder = new OpusEncoder(encodeRate, encodeChannels, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setUseVBR(false);
            encoder.setBitrate(ENCODE_PACKET_BYTES * 8 * 50 * encodeChannels);
            encodeCallback = callback;
            encodePending.reset();
            callback.onStart();
        } catch (Exception e) {
            callback.onError(1, e.getMessage());
        }
    }

    public synchronized void writeEncodeStream(byte[] pcm) {
        if (encoder == null) return;
        encodePending.write(pcm, 0, pcm.length);
        byte[] all = encodePending.toByteArray();
        int frameBytes = encodeRate / 50 * 2 * encodeChannels;
        int off = 0;
        for (; all.length - off >= frameBytes; off += frameBytes) {
            byte[] out = new byte[ENCODE_PACKET_BYTES * encodeChannels];
            try {
                int len = encoder.encode(all, off, encodeRate / 50, out, 0, out.length);
                encodeCallback.onEncodeStream(Arrays.copyOf(out, len));
            } catch (Exception e) {
                encodeCallback.onError(2, e.getMessage());
            }
        }
        encodePending.reset();
        encodePending.write(all, off, all.length - off);
    }

    public synchronized void stopEncodeStream() {
        if (encoder != null && encodeCallback != null) encodeCallback.onComplete(null);
        encoder = null;
    }

    public synchronized void release() {
        if (decoder != null && decodeCallback != null) decodeCallback.onComplete(null);
        decoder = null;
        encoder = null;
    }
}
