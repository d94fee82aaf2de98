/*
 * Decodes a manufacturer data block into ManufacturerData, reading in big- or little-endian order.
 * The layout is a fixed 20 bytes: a 2-byte manufacturer ID, a 4-byte product ID, a 2-byte firmware
 * version, then 6-byte BLE and 6-byte classic MAC addresses. parse() checks the length and picks
 * the byte order, and both order-specific entry points share one reader.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ManufacturerDataParser {
    /**
     * 解析厂商特定元数据（大端序）
     */
    public static ManufacturerData parseBigEndian(byte[] data) {
        // No length check here; an array under 20 bytes makes the buffer throw
        // BufferUnderflowException partway through.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        return parseManufacturerData(buffer);
    }

    /**
     * 解析厂商特定元数据（小端序）
     */
    public static ManufacturerData parseLittleEndian(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return parseManufacturerData(buffer);
    }

    /**
     * 核心解析方法（根据当前缓冲区字节序解析）
     */
    private static ManufacturerData parseManufacturerData(ByteBuffer buffer) {
        // Fields are read in layout order; the shorts are masked to 0..65535, while productId
        // stays a signed int, so IDs of 0x80000000 and above come out negative. Byte order changes
        // only the three numeric fields; MAC bytes are copied as stored.
        ManufacturerData data = new ManufacturerData();

        // 解析厂商ID (2字节)
        data.manufacturerId = buffer.getShort() & 0xFFFF;

        // 解析产品ID (4字节)
        data.productId = buffer.getInt();

        // 解析固件版本 (2字节)
        data.firmwareVersion = buffer.getShort() & 0xFFFF;

        // 解析BLE MAC地址 (6字节)
        byte[] bleMacBytes = new byte[6];
        buffer.get(bleMacBytes);
        data.bleMac = bytesToMac(bleMacBytes);

        // 解析传统蓝牙MAC地址 (6字节)
        byte[] classicMacBytes = new byte[6];
        buffer.get(classicMacBytes);
        data.classicMac = bytesToMac(classicMacBytes);

        return data;
    }

    /**
     * 解析厂商数据（使用大端序）
     */
    public static ManufacturerData parse(byte[] manufacturerData) {
        return parse(manufacturerData, true); // 默认使用大端序
    }

    /**
     * 解析厂商数据（可指定字节序）
     * @param manufacturerData 原始数据
     * @param isBigEndian true=大端序，false=小端序
     */
    public static ManufacturerData parse(byte[] manufacturerData, boolean isBigEndian) {
        // Bytes past the first 20 are ignored; null or shorter input returns null instead of
        // throwing.
        if (manufacturerData == null || manufacturerData.length < 20) {
            Log.e("ManufacturerDataParser", "厂商数据长度不足，至少需要20字节");
            return null;
        }

        if (isBigEndian) {
            return parseBigEndian(manufacturerData);
        } else {
            return parseLittleEndian(manufacturerData);
        }
    }

    /**
     * 字节数组转MAC地址字符串
     */
    private static String bytesToMac(byte[] macBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            // %02X on a byte prints its unsigned value, so 0xEA becomes EA; e.g. 00 16 EA AE 3C 40
            // becomes 00:16:EA:AE:3C:40.
            sb.append(String.format("%02X", macBytes[i]));
            if (i < macBytes.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    /**
     * 测试用例（验证解析正确性）
     */
    public static void test() {
        // 示例数据（对应厂商ID 0x4C01, 产品ID 0x18F3CE8D, 固件版本 0x135C, BLE MAC和传统MAC均为 [0x00, 0x16, 0xEA, 0xAE, 0x3C, 0x40]）
        byte[] testData = {
                (byte)0x4C, (byte)0x01, // 厂商ID
                (byte)0x18, (byte)0xF3, (byte)0xCE, (byte)0x8D, // 产品ID
                (byte)0x13, (byte)0x5C, // 固件版本
                (byte)0x00, (byte)0x16, (byte)0xEA, (byte)0xAE, (byte)0x3C, (byte)0x40, // BLE MAC
                (byte)0x00, (byte)0x16, (byte)0xEA, (byte)0xAE, (byte)0x3C, (byte)0x40  // 传统MAC
        };

        // A big-endian parse of the sample gives manufacturerId 0x4C01 (19457); the same bytes
        // read little-endian would give 0x014C.
        ManufacturerData parsedData = ManufacturerDataParser.parse(testData);
        if (parsedData != null) {
            Log.d("ManufacturerDataParser", parsedData.toString());
        }
    }
}
