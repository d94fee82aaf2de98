/*
 * Builds and parses the frames of a BLE protocol: a two-byte command, a two-byte length, the data
 * bytes and a one-byte checksum, so BASE_LEN counts the five fixed bytes. Constructors only record
 * cmd and data. getFullFrame passes them to build, which lays out the bytes, adds the checksum and
 * keeps the result for toDebugMessage. parse goes the other way, checking total size and checksum
 * before setting valid, and throws IllegalArgumentException on any mismatch.
 */
package com.bralavan.outeyeai.record;

import com.bralavan.outeyeai.util.BytesUtil;
import com.bralavan.outeyeai.util.NumberUtil;
import com.bralavan.outeyeai.util.StringUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;

public class BleBralavanFrame {

    /** 协议基础长度（不包含数据域） */
    public static final int BASE_LEN = 5;

    /** 指令类型 */
    public int cmd;

    /** 长度字段：数据域字节数，与线上的长度字段相同 */
    public int length;

    /** 数据域 */
    public byte[] data;

    /** 校验和 */
    public int sum;

    /** 是否合法 */
    public boolean valid;

    /** 完整协议数据 */
    private byte[] fullData;

    /* ---------- 构造函数 ---------- */

    public BleBralavanFrame(byte cmd, byte[] data) {
        // Masking keeps a byte command in 0–255, e.g. (byte) 0x9A becomes 154 instead of -102.
        this.cmd = cmd & 0xFF;
        this.data = data;
        this.length = data.length;
    }

    public BleBralavanFrame(byte cmd, byte data) {
        this.cmd = cmd & 0xFF;
        this.data = new byte[]{data};
        this.length = 1;
    }

    public BleBralavanFrame(byte cmd) {
        this.cmd = cmd & 0xFF;
        this.data = new byte[0];
        this.length = 0;
    }

    public BleBralavanFrame(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
        this.length = data.length;
    }

    public BleBralavanFrame(BleBralavanCommand cmd, byte data) {
        this.cmd = cmd.getValue();
        this.data = new byte[]{data};
        this.length = 1;
    }

    public BleBralavanFrame(int cmd) {
        this.cmd = cmd;
        this.data = new byte[0];
        this.length = 0;
    }

    public BleBralavanFrame() {
        this((byte) 0);
    }

    /**
     * 构造函数
     * @param command 协议枚举命令
     * @param data 数据域
     */
    public BleBralavanFrame(BleBralavanCommand command, byte[] data) {
        this.cmd = command.getValue();
        this.data = data;
        this.length = data.length;
    }

    /**
     * 枚举指令构造
     * @param command 枚举
     */
    public BleBralavanFrame(BleBralavanCommand command) {
        this(command.getValue());
    }

    public BleBralavanFrame(BleBralavanCommand command, BleBralavanCommand... datas) {

        byte[] tempData = new byte[0];

        // 合并所有 data
        for (BleBralavanCommand d : datas) {
            // Each command contributes its getBytes output in argument order, so two commands give
            // four data bytes and length 4.
            tempData = BytesUtil.mergeByteArrays(tempData, d.getBytes());
        }

        this.cmd = command.getValue();
        this.data = tempData;
        this.length = tempData.length;
    }

    /**
     * 组装完整数据帧
     * @return 完整的数据帧字节数组
     */
    public byte[] getFullFrame() {

        byte[] frame = build(cmd, data);

        // Kept so toDebugMessage can show the bytes last built; fullData is set only here and in
        // parse.
        fullData = frame;

        return frame;

    }

    /**
     * 解析 协议数据 -》数据对象
     */
    public static BleBralavanFrame parse(byte[] data) throws IllegalArgumentException {

        if (data == null || data.length < BASE_LEN) {
            throw new IllegalArgumentException("协议数据长度不足");
        }

        BleBralavanFrame packet = new BleBralavanFrame();

        /* 解析指令 */
        packet.cmd = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);

        /* 解析长度 */
        packet.length = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);

        // The length field counts data bytes only, so a frame with 1 data byte must be 6 bytes
        // long.
        int expectedTotal = BASE_LEN + packet.length;

        /* 长度校验 */
        if (data.length != expectedTotal) {
            throw new IllegalArgumentException(
                    "协议数据长度不匹配，期待 " + expectedTotal + " 字节，实际 " + data.length
            );
        }

        /* 解析数据域 */
        packet.data = Arrays.copyOfRange(data, 4, 4 + packet.length);

        /* 解析校验和 */
        packet.sum = data[data.length - 1] & 0xFF;

        /* 计算校验 */
        int checksumCalculated = calcChecksum(data, data.length - 1);

        if (packet.sum != checksumCalculated) {

            throw new IllegalArgumentException(
                    String.format(
                            "校验和错误，期望 0x%02X，实际 0x%02X",
                            checksumCalculated,
                            packet.sum
                    )
            );

        }

        packet.valid = true;

        packet.fullData = data;

        return packet;

    }

    /**
     * 数据对象 -》协议数据
     */
    public static byte[] build(int cmdType, byte[] data) {

        // A null data array is treated as empty, giving a five-byte frame whose length field is 0.
        int len = (data == null) ? 0 : data.length;

        byte[] packet = new byte[BASE_LEN + len];

        /* 指令 */
        packet[0] = (byte) ((cmdType >> 8) & 0xFF);
        packet[1] = (byte) (cmdType & 0xFF);

        /* 长度 */
        packet[2] = (byte) ((len >> 8) & 0xFF);
        packet[3] = (byte) (len & 0xFF);

        /* 数据 */
        if (len > 0) {
            System.arraycopy(data, 0, packet, 4, len);
        }

        /* 校验和 */
        int checksum = calcChecksum(packet, packet.length - 1);

        packet[packet.length - 1] = (byte) checksum;

        return packet;

    }

    /**
     * 校验和计算
     */
    private static int calcChecksum(byte[] data, int length) {

        // Adds the unsigned values of the first length bytes and keeps the low 8 bits, e.g. 0xFF +
        // 0x02 = 0x101 becomes 0x01.
        int sum = 0;

        for (int i = 0; i < length; i++) {
            sum += (data[i] & 0xFF);
        }

        return sum & 0xFF;
    }

    @Override
    public String toString() {
        return "ProtocolPacket{" +
                "commandType=0x" + String.format("%04X", cmd) +
                ", length=" + length +
                ", data=" + StringUtil.bytesToHex(data) +
                ", sum=0x" + String.format("%02X", sum) +
                '}';
    }

    /**
     * Builds a React Native map of the fields in decimal and hex; hexFull reflects fullData, which
     * is set only after getFullFrame or parse.
     */
    public WritableMap toDebugMessage(){
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("cmd",cmd);
        writableMap.putString("hexCmd",StringUtil.bytesToHex(NumberUtil.intToTwoBytes(cmd)));
        writableMap.putInt("length",length);
        writableMap.putString("hexLength",StringUtil.bytesToHex(NumberUtil.intToTwoBytes(length)));
        writableMap.putInt("sum",sum);
        writableMap.putString("hexSum",StringUtil.byteToHex((byte) (sum & 0xFF)));
        writableMap.putString("hexData",StringUtil.bytesToHex(data));
        writableMap.putString("hexFull",StringUtil.bytesToHex(fullData));
        return writableMap;
    }
}
