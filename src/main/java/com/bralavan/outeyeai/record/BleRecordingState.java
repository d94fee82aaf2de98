/*
 * Holds a device recording status, error code and file ID; the byte setters store status and error
 * as unsigned values, so a byte 0xFF reads back as 255, not -1.
 */
package com.bralavan.outeyeai.record;

/**
 * 蓝牙录音状态数据类
 */
public class BleRecordingState {
    private int status;
    private int error;
    private byte[] fileID;

    public int getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status & 0xFF;
    }

    public int getError() {
        return error;
    }

    public void setError(byte error) {
        this.error = error & 0xFF;
    }

    public byte[] getFileID() {
        return fileID;
    }

    public void setFileID(byte[] fileID) {
        this.fileID = fileID;
    }
}
