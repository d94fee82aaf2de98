/*
 * Fallback processor whose process and decodeOpus do nothing; its audio stream getter returns a
 * new 1024-byte circular buffer on each call.
 */
package com.bralavan.outeyeai.record;

import com.bralavan.outeyeai.util.CircularByteStream;

// 默认BLE处理器实现
public class BleDefaultProcesser extends BleBaseProcesser {


    @Override
    public void process(byte[] data) {

    }

    @Override
    public void decodeOpus() {
        
    }
    
    @Override
    public CircularByteStream getAudioStream() {
        return new CircularByteStream(1024);
    }
}
