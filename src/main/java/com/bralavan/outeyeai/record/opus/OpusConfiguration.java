/*
 * Holds the settings of an Opus stream and hands them back unchanged. Every setter returns this,
 * so a configuration can be built in one chained expression. Any field never set stays false or 0.
 */
package com.bralavan.outeyeai.record.opus;

/**
 * Format of an Opus stream: header flag, packet size in bytes, sample rate and channel count.
 */
public class OpusConfiguration {
    private boolean hasHead;
    private int packetSize;
    private int sampleRate;
    private int channel;

    public OpusConfiguration setHasHead(boolean hasHead) {
        this.hasHead = hasHead;
        return this;
    }

    public OpusConfiguration setPacketSize(int packetSize) {
        this.packetSize = packetSize;
        return this;
    }

    public OpusConfiguration setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public OpusConfiguration setChannel(int channel) {
        this.channel = channel;
        return this;
    }

    public boolean isHasHead() {
        return hasHead;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        return channel;
    }
}
