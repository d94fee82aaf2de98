/*
 * Joins two byte arrays into one new array: all bytes of the first array followed by all bytes of
 * the second, for example {1,2} and {3} give {1,2,3}.
 */
package com.bralavan.outeyeai.util;

public class BytesUtil {

    // 静态方法，将两个字节数组合并
    public static byte[] mergeByteArrays(byte[] array1, byte[] array2) {
        // 创建一个新的字节数组来存储合并后的结果
        byte[] mergedArray = new byte[array1.length + array2.length];
        // 复制第一个数组的内容到新数组中
        System.arraycopy(array1, 0, mergedArray, 0, array1.length);
        // 复制第二个数组的内容到新数组中
        System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
        // 返回合并后的数组
        return mergedArray;
    }

}
