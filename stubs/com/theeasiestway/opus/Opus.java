// Stand-in for com.theeasiestway:opus (not served): real Opus decoding handed on to the served concentus library.
package com.theeasiestway.opus;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.util.Arrays;

public class Opus {
    private OpusDecoder decoder;
    private int channels;

    public void decoderInit(Constants.SampleRate sampleRate, Constants.Channels channels) {
        try {
            decoder = new OpusDecoder(sampleRate.value, channels.value);
            this.channels = channels.value;
        } catch (Exception e) {
            decoder = null;
        }
    }

    /** Returns 16-bit little-endian PCM, or null when the packet does not decode. */
    public byte[] decode(byte[] packet, Constants.FrameSize frameSize) {
        if (decoder == null) return null;
        byte[] pcm = new byte[frameSize.value * 2 * channels];
        try {
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, frameSize.value, false);
            return Arrays.copyOf(pcm, samples * 2 * channels);
        } catch (Exception e) {
            return null;
        }
    }
}
