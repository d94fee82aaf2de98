/*
 * Splits a packet body, without header or CRC, into a two-byte command and the remaining data
 * bytes.
 */
package com.bralavan.outeyeai.util;

import java.util.Arrays;

/**
 * 龙信微协议音频对象
 * */
public class LongxinweiAudio implements Audio{

    private final byte[] command;
    private final byte[] data;
    private final int length;


    /**
     * 龙信微协议音频对象，不包含包头和校验和
     * */
    public LongxinweiAudio(byte[] package_body) {
        this.command = Arrays.copyOfRange(package_body, 0, 2);
        // The body needs at least two bytes; for a shorter one copyOfRange throws because its
        // start index exceeds the end.
        this.data = Arrays.copyOfRange(package_body, 2, package_body.length);
        this.length = data.length;
    }


    @Override
    public int getLength() {
        return this.length;
    }

    @Override
    public byte[] getCommand(){
        // Returns the stored array itself, so changes by the caller show up here.
        return this.command;
    }

    @Override
    public byte[] getData(){
        return this.data;
    }
}
