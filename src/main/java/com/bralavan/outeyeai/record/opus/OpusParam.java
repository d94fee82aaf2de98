package com.bralavan.outeyeai.record.opus;

/**
 * An OpusConfiguration with the decode way and whether the decoded audio is played.
 */
public class OpusParam {
    private final OpusConfiguration option;
    private int way;
    private boolean playAudio;

    public OpusParam(OpusConfiguration option) {
        this.option = option;
    }

    public OpusParam setWay(int way) {
        this.way = way;
        return this;
    }

    public OpusParam setPlayAudio(boolean playAudio) {
        this.playAudio = playAudio;
        return this;
    }

    public OpusConfiguration getOption() {
        return option;
    }
}
