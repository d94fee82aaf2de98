/*
 * Holds the fields decoded from a manufacturer data block: IDs and firmware version as ints, the
 * two MAC addresses as colon-separated hex strings.
 */
package com.bralavan.outeyeai.record;

// 数据结构定义
public class ManufacturerData {
    public int manufacturerId;  // 厂商ID (2字节)
    public int productId;       // 产品ID (4字节)
    public int firmwareVersion; // 固件版本 (2字节)
    public String bleMac;       // BLE MAC地址 (6字节)
    public String classicMac;   // 传统蓝牙MAC地址 (6字节)

    /**
     * Shows both IDs in hex and decimal; the hex form of a negative productId is its unsigned
     * 32-bit pattern.
     */
    @Override
    public String toString() {
        return "ManufacturerData{" +
                "manufacturerId=0x" + Integer.toHexString(manufacturerId) +
                ", manufacturerId=" + manufacturerId +
                ", productId=0x" + Integer.toHexString(productId) +
                ", productId=" + productId +
                ", firmwareVersion=" + firmwareVersion +
                ", bleMac='" + bleMac + '\'' +
                ", classicMac='" + classicMac + '\'' +
                '}';
    }
}
