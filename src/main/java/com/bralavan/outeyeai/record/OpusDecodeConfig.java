/*
 * Holds Opus decode settings in two forms: the opus library's SampleRate and Channels constants
 * for the decoder, and plain ints for audio output, namely the rate, an AudioFormat channel mask
 * and the bit depth, plus the per-frame configs. The rate and channel setters fill both forms from
 * one int; bit depth and frames are stored as given.
 */
package com.bralavan.outeyeai.record;

import android.media.AudioFormat;

import com.theeasiestway.opus.Constants;

public class OpusDecodeConfig {

    private Constants.SampleRate sampleRate;
    private Constants.Channels channels;
    // 帧信息配置列表
    private OpusDecodeFrameConfig[] frames;
    /**
     * format: int
     */
    private int rate;
    private int channel;
    private int bitDepth;


    public Constants.SampleRate getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int rate) {
        this.rate = rate;

        // Unsupported rates fall back to the 8000 constant while rate keeps the value given, so
        // 44100 leaves getRate at 44100 but getSampleRate at the 8000 constant.
        switch (rate) {
            case 8000 -> sampleRate = Constants.SampleRate.Companion._8000();
            case 12000 -> sampleRate = Constants.SampleRate.Companion._12000();
            case 16000 -> sampleRate = Constants.SampleRate.Companion._16000();
            case 24000 -> sampleRate = Constants.SampleRate.Companion._24000();
            case 48000 -> sampleRate = Constants.SampleRate.Companion._48000();
            default -> sampleRate = Constants.SampleRate.Companion._8000();
        }
    }

    public Constants.Channels getChannels() {
        return channels;
    }

    /**
     * 设置编码通道数, 1: 单声道, 2: 双声道
     * @param channel 编码通道数, 1: 单声道, 2: 双声道
     */
    public void setChannels(int channel) {
        // Any value other than 2, including 0, selects mono.
        if (channel == 2) {
            this.channel = AudioFormat.CHANNEL_OUT_STEREO;
            channels = Constants.Channels.Companion.stereo();
        } else {
            this.channel = AudioFormat.CHANNEL_OUT_MONO;
            channels = Constants.Channels.Companion.mono();
        }
    }

    public OpusDecodeFrameConfig[] getFrames() {
        return frames;
    }

    public void setFrameConfigs(OpusDecodeFrameConfig[] frames) {
        this.frames = frames;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Returns the channel mask stored by setChannels, CHANNEL_OUT_STEREO or CHANNEL_OUT_MONO, not
     * the channel count 1 or 2.
     */
    public int getChannel() {
        return channel;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }
}
