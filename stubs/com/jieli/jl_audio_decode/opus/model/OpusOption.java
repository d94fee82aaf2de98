// Stand-in for JieLi's jl_audio_decode library (not served): stream format of OpusManager.
package com.jieli.jl_audio_decode.opus.model;

public class OpusOption {
    private boolean hasHead;
    private int channel = 1;
    private int sampleRate = 16000;
    private int packetSize = 40;

    public OpusOption setHasHead(boolean hasHead) { this.hasHead = hasHead; return this; }

    public OpusOption setChannel(int channel) { this.channel = channel; return this; }

    public OpusOption setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }

    public OpusOption setPacketSize(int packetSize) { this.packetSize = packetSize; return this; }

    public boolean isHasHead() { return hasHead; }

    public int getChannel() { return channel; }

    public int getSampleRate() { return sampleRate; }

    public int getPacketSize() { return packetSize; }

    @Override
    public String toString() {
        return "OpusOption{hasHead=" + hasHead + ", channel=" + channel + ", sampleRate=" + sampleRate
                + ", packetSize=" + packetSize + "}";
    }
}
