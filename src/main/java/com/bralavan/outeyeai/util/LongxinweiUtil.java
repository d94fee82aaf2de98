/*
 * Computes and checks the packet CRC and parses received frames. extractBinaryData checks the 0x5A
 * header and cuts out the number of bytes the length byte declares. checkCRC16 then splits off the
 * last two bytes, recomputes the CRC with getCRC16 and passes the rest to BinaryData. Frames built
 * by LongxinweiFrame use the same CRC over the length, command and data.
 */
package com.bralavan.outeyeai.util;

import java.util.Arrays;

public class LongxinweiUtil {


    // CRC16常量
    private static final int[] CRC16_FAST_TBL = new int[]{
        0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401, 0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };

    /**
     * 计算CRC16校验码
     * @param bytes 字节数据
     * @return CRC16校验码的字节形式
     */
    public static byte[] getCRC16(byte[] bytes) {
        int crc16 = 0xFFFF; // 初始化CRC值
        for (byte b : bytes) {
            // The & 0x0F mask makes the sign extension of a negative byte irrelevant.
            int h = CRC16_FAST_TBL[(b ^ crc16) & 0x0F]; // 使用低4位计算
            crc16 = crc16 >>> 4 ^ h;
            // b >>> 4 moves bits 4 to 7 of the byte into the low nibble that the mask keeps.
            h = CRC16_FAST_TBL[(b >>> 4 ^ crc16) & 0x0F]; // 使用高4位计算
            crc16 = crc16 >>> 4 ^ h;
        }
        // For example, register 0x1234 becomes 0x3412, so intTo2Bytes emits 0x34 then 0x12, low
        // register byte first.
        crc16 = (crc16 << 8 | crc16 >>> 8) & 0xFFFF; // 交换字节
        return intTo2Bytes(crc16); // 将CRC值转换为字节数组
    }

    /**
     * 将整数转换为两个字节
     * @param num 要转换的整数
     * @return 转换后的字节数组
     */
    public static byte[] intTo2Bytes(int num) {
        byte[] bytes = new byte[2];

        // 将整数的高8位存入第一个字节
        bytes[0] = (byte) ((num >> 8) & 0xFF);

        // 将整数的低8位存入第二个字节
        bytes[1] = (byte) (num & 0xFF);

        return bytes;
    }


    /**
     * 检查CRC16校验码是否正确，并返回一个自定义对象
     * @param bytes 输入字节数组
     * @return 返回一个BinaryData对象，包含CRC16校验结果和字节数组信息
     * @throws IllegalArgumentException 如果传入的字节数组长度小于2，则抛出此异常
     */
    public static BinaryData checkCRC16(byte[] bytes) throws IllegalArgumentException {
        // 检查字节数组长度是否大于等于2，否则抛出异常
        if (bytes.length < 2) {
            throw new IllegalArgumentException("字节数组长度不足2个字节");
        }

        // 从字节数组中提取前N-2个字节作为输入字节数组
        byte[] inputBytes = Arrays.copyOfRange(bytes, 0, bytes.length - 2);
        // 从字节数组中提取后2个字节作为校验码
        byte[] checkBytes = Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length);

        // 获取根据输入字节数组计算得出的CRC16校验码
        byte[] crc16 = getCRC16(inputBytes);
        // 比较计算得出的CRC16校验码和给定的校验码是否相同
        BinaryData binaryData = new BinaryData(BinaryData.Longxinwei,inputBytes,Arrays.equals(checkBytes, crc16));
        return binaryData;
    }


    /**
    * 解析龙信微协议的包,返回字节数据
    * */
    public static BinaryData extractBinaryData(byte[] data) throws IllegalArgumentException{
        // Requires at least four bytes and the 0x5A header.
        if(data.length >=4 && isLongxinweiData(data)){
            int contentLength = data[1] & 0xFF;
						int startIndex = 1; //去掉包头
						// With a length byte of 3, endIndex is 5 and pkg is data[1..4]: length,
						// command and two CRC bytes. Bytes after the frame are ignored; if the
						// array is shorter, copyOfRange pads with zero bytes.
						int endIndex = contentLength+startIndex+1; // 不含包头，但是包含校验码2个字节
            byte[] pkg =  Arrays.copyOfRange(data,startIndex,endIndex);
            return  checkCRC16(pkg);
        }else{
            // This is a subclass of IllegalArgumentException, so it matches the throws clause.
            throw new ProductWrongException("非有效字节数组！需要使用0x5A作为第一个字节。");
        }
    }

	/**
	判断是否是龙信微协议的包
	*/
	public static boolean isLongxinweiData(byte[] data){
			// Checks only the first byte; the array must not be empty.
			return 0x5A == data[0];
	}

}
