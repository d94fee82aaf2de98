/*
 * Converts byte arrays to lowercase hexadecimal text, two digits per byte.
 */
package com.bralavan.outeyeai;

public class AppUtils {
    public static String encodeHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            builder.append(byteToHex(b));
        }

        return builder.toString();
    }

    public static String byteToHex(byte value) {
        // Masking with 15 removes sign extension, so byte -1 becomes ff.
        char[] digits = new char[]{Character.forDigit(value >> 4 & 15, 16), Character.forDigit(value & 15, 16)};
        return new String(digits);
    }
}
