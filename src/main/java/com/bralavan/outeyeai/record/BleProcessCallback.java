/*
 * Listener for results of processing device data: each method receives one decoded item, such as
 * audio or Wi-Fi start and stop, Wi-Fi and FTP settings, file counts and storage, power, version,
 * usage logs and recording state, while writeAudio takes raw audio bytes. BleProcesser receives
 * one through setBleProcessCallback.
 */
package com.bralavan.outeyeai.record;

public interface BleProcessCallback {
    void onFirmwareUpdate(int offset);

    void onAudioStarted();

    void onAudioStopped();

    void onWifiStarted();

    void onWifiStopped();

    void onRecordingStatusReceived(BleRecordingState state);

    void onPowerReceived(int power);

    void onVerifyReceived(int result);

    void onVersionReceived(String version);

    void writeAudio(byte[] data);

    void onUseLogReceived(BleUseLog[] logs);

    void onWifiSSIDReceived(String ssid);

    void onWifiPasswordReceived(String password);

    void onFilesCountReceived(int count);

    void onFilesStorageReceived(boolean isUnify, int storagedMemory, int availableMemory);

    void onFilesExistsReceived(int fileCount);

    void onFTPIPReceived(String ip);

    void onFTPPortReceived(String port);

    void onFTPUserReceived(String user);

    void onFTPPasswordReceived(String password);

    void onRecordingFileDeleted(BleRecordingState state);

    void onRecordingStateUpdated(BleRecordingState state);
}
