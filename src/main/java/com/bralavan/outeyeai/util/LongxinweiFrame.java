/*
 * Builds an outgoing frame laid out as header 0x5A, length byte, command byte, data bytes and two
 * CRC bytes. The length byte counts the command, data and CRC bytes. The CRC is computed by
 * LongxinweiUtil.getCRC16 over the length, command and data, not over the header.
 * LongxinweiUtil.extractBinaryData reads back this same layout.
 */
package com.bralavan.outeyeai.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LongxinweiFrame {
    private static final String TAG = "LongxinweiFrame";
    private byte cmd;
    private final byte[] data;
    private byte length = 0;

    public LongxinweiFrame(byte command, byte[] data) {
        this.cmd = command;
        this.data = data;
        // Length counts the command byte plus data plus two CRC bytes; for example, 5 data bytes
        // give 8.
        this.length = (byte)(data.length +3);
    }

    public LongxinweiFrame(byte command, byte data) {
        this.cmd = command;
        this.data = new byte[] {data};
        // Same rule with one data byte: 1 + 1 + 2.
        this.length =  4 ;
    }

    public LongxinweiFrame(byte command) {
        this.cmd = command;
        this.data = new byte[] {};
        // No data: command plus two CRC bytes.
        this.length =  3 ;
    }

    /**
     * For example, command 0x01 with no data gives length 3, a CRC over {0x03, 0x01}, and a 5-byte
     * frame: 0x5A, 0x03, 0x01, then the two CRC bytes.
     */
    public byte[] getFullFrame() {

        try{
            // 创建一个ByteArrayOutputStream对象
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                // 将length字节写入输出流
                baos.write(this.length);

                // 将cmd字节写入输出流
                baos.write(this.cmd);

                // 如果有数据字节数组需要写入
                if (this.data.length > 0) {
                    // write(byte[]) is inherited from OutputStream and declares IOException, which
                    // is why the whole body sits in a try/catch.
                    baos.write(this.data);
                }

                // 获取当前输出流中的字节数组
                byte[] intermediateFrame = baos.toByteArray();

                // 关闭输出流
                baos.close();

                // 调用CRC校验方法
                byte[] crc16 = LongxinweiUtil.getCRC16(intermediateFrame);

                // 创建一个新的ByteArrayOutputStream对象
                ByteArrayOutputStream fullFrameStream = new ByteArrayOutputStream();

                // 将头部字节0x5A写入新输出流
                fullFrameStream.write(0x5A);

                // 将中间帧写入新输出流
                fullFrameStream.write(this.length);
                // Rewrites the exact bytes the CRC was computed over, so the CRC covers everything
                // between the header and itself.
                fullFrameStream.write(this.cmd);

                if (this.data.length > 0) {
                    fullFrameStream.write(this.data);
                }

                // 将CRC校验字节添加到输出流中
                fullFrameStream.write(crc16);

                // 获取完整的帧字节数组
                byte[] fullFrame = fullFrameStream.toByteArray();

                // 关闭新的输出流
                fullFrameStream.close();
                return fullFrame;
            }

        } catch (IOException e) {
            Log.e(TAG, "getFullFrame: ", e);
            // On failure, callers get an empty array rather than null and should check its length.
            return new byte[] {};
        }
    }
}
