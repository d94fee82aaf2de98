/*
 * Single-method callback through which a producer hands over PCM audio bytes.
 */
package com.bralavan.outeyeai.record;

public interface BlePcmSender {
    void onPcmReceived(byte[] pcmData);
}
