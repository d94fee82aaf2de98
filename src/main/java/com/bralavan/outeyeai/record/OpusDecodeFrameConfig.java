/*
 * Pairs a byte count with an opus library FrameSize constant chosen from an int length.
 */
package com.bralavan.outeyeai.record;

import com.theeasiestway.opus.Constants;

public class OpusDecodeFrameConfig {
    private int bytes;
    private Constants.FrameSize frameSize;

    /**
     * Stored unchecked; nothing here ties the byte count to the frame size.
     */
    public void setBytesCount(int bytes) {
        this.bytes = bytes;
    }

    public int getBytesCount() {
        return bytes;
    }

    public Constants.FrameSize getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int length) {
        // Only the listed lengths map to their own constant; any other, such as 100 or 0, falls
        // back to the 120 constant without error.
        switch (length) {
            case 120 -> this.frameSize = Constants.FrameSize.Companion._120();
            case 160 -> this.frameSize = Constants.FrameSize.Companion._160();
            case 240 -> this.frameSize = Constants.FrameSize.Companion._240();
            case 320 -> this.frameSize = Constants.FrameSize.Companion._320();
            case 480 -> this.frameSize = Constants.FrameSize.Companion._480();
            case 640 -> this.frameSize = Constants.FrameSize.Companion._640();
            case 960 -> this.frameSize = Constants.FrameSize.Companion._960();
            case 1280 -> this.frameSize = Constants.FrameSize.Companion._1280();
            case 1920 -> this.frameSize = Constants.FrameSize.Companion._1920();
            case 2560 -> this.frameSize = Constants.FrameSize.Companion._2560();
            case 2880 -> this.frameSize = Constants.FrameSize.Companion._2880();
            default -> this.frameSize = Constants.FrameSize.Companion._120();
        }
    }
}
