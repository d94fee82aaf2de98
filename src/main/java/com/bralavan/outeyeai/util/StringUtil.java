/*
 * Formats bytes as uppercase hexadecimal text, two characters per byte.
 */
package com.bralavan.outeyeai.util;

public class StringUtil {
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    // 将字节数组转换为十六进制字符串
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps negative bytes to 0 to 255, keeping table indexes in range.
            int v = bytes[j] & 0xFF; // 取得无符号的值
            // High nibble comes first: {0x5A, 0x0F} gives "5A0F", and an empty array gives "".
            hexChars[j * 2] = HEX_ARRAY[v >>> 4]; // 获取高4位的值
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F]; // 获取低4位的值
        }
        return new String(hexChars);
    }

    /**
     * 将单个字节转换为十六进制UTF-8字符串。
     *
     * @param a 要转换的字节
     * @return 表示给定字节的十六进制字符串，由两个字符组成。
     */
    public static String byteToHex(byte a) {
        byte[] bytes = {a};
        int length = bytes.length;
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            // Same conversion for a single byte: (byte) 0xA5 gives "A5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4]; // 获取高4位的值
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F]; // 获取低4位的值
        }
        return new String(hexChars);
    }
}
