package com.bralavan.outeyeai.record;

/**
 * Receives data pushed from a BLE device: Opus audio and file-sync JSON.
 */
public interface BleChannel {

    /**
     * received audio from ble device
     *
     * @param audio encoded opus audio, request OpusParam object to get options
     */
    void onBleAudio(byte[] audio);

    /**
     * received fileSync response data from ble device
     *
     * @param data fileSync response json data string
     */
    void onFileDownload(String data);
}
