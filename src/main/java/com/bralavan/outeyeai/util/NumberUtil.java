/*
 * Each byte is masked with 0xFF before shifting so negative bytes do not sign-extend. The writers
 * keep only the low 16 or 32 bits of value.
 */
package com.bralavan.outeyeai.util;

/**
 * Big-endian conversions between ints and the byte fields of the device protocols.
 */
public class NumberUtil {

    public static int fourBytesToInt(byte[] bytes) {
        // Example: bytes {0x00, 0x00, 0x01, 0xFF} give 256 + 255 = 511.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static int bytesToInt(byte high, byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    public static byte[] intToTwoBytes(int value) {
        // Example: 300 gives {0x01, 0x2C}; bits above the low 16 are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToFourBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
