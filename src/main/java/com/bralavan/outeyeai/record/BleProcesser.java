/*
 * Contract for a handler fed raw device data through process, which reports to the callback set
 * with setBleProcessCallback and exposes the audio stream, Opus decoding, audio format and upgrade
 * packet settings.
 */
package com.bralavan.outeyeai.record;

import com.bralavan.outeyeai.util.CircularByteStream;

import java.io.IOException;

public interface BleProcesser {
    void setBleProcessCallback(BleProcessCallback bleProcessCallback);

    void process(byte[] data);

    CircularByteStream getAudioStream();

    void setAudioStream();

    void closeAudioStream();

    void decodeOpus() throws IOException;

    int getChannels();

    int getBitDepth();

    int getSampleRate();

    byte getUpgradeFillByte();

    int getUpgradePacketLength();

    void setOpusDecodeConfig(OpusDecodeConfig opusDecodeConfig);
}
