/*
 * Plain holder pairing a minutes count with raw bcdTime bytes.
 */
package com.bralavan.outeyeai.record;

/**
 * 蓝牙使用日志数据类
 */
public class BleUseLog {
    public int minutes;
    public byte[] bcdTime;
}
