/*
 * Builds the byte frames sent to a recorder over Bluetooth and keeps the per-device state that
 * goes with them. The product's protocol value is compared with the static LongxinweiProtocol.
 * That choice picks the processor created in the constructor. It also decides whether each
 * get...Cmd method returns a LongxinweiFrame's full bytes or null, so callers must handle null.
 * isRecording is shared by the status, start and stop getters, and start and stop also open and
 * close the processor's audio stream. bleFileID must be set before a delete frame can be built,
 * and setAudioDecoder passes the processor its Opus decode settings.
 */
package com.bralavan.outeyeai.record;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bralavan.outeyeai.util.BytesUtil;
import com.bralavan.outeyeai.util.LongxinweiFrame;
import com.bralavan.outeyeai.util.NumberUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 蓝牙控制器类，用于管理和控制蓝牙设备的各种功能
 * 包括设备连接、录音控制、数据处理等功能
 */
public class BleController {
    /** 日志标签常量 */
    private static final String TAG = "BleController";
    
    /** 蓝牙产品信息 */
    public BleProduct product;

    /** 录音状态标志 */
    public boolean isRecording;
    
    /** 通信协议处理器 */
    public BleProcesser processer;
    
    /** 蓝牙设备实例 */
    public BluetoothDevice device;

    /** Longxinwei协议标识 */
    public static int LongxinweiProtocol = 1;

    /**
     * 构造函数，初始化蓝牙控制器
     * 
     * @param product 蓝牙产品信息
     * @param device 蓝牙设备实例
     */
    public BleController(BleProduct product, BluetoothDevice device) {
        this.product = product;
        this.device = device;
        // wifi and ftpConn are created here because their declarations further down have no
        // initializers, so neither is null after construction.
        this.wifi = new BleWifiConnection();
        this.ftpConn = new BleFTPConnection();
        // Must run after product is assigned, because initProcesser reads product.protocol; a null
        // product fails here.
        this.initProcesser();
    }

    /**
     * 初始化协议处理器
     * 根据产品协议类型选择相应的处理器
     */
    private void initProcesser(){
        // LongxinweiProtocol is a public static field, not a constant, so changing it alters this
        // choice and every protocol check below for all controllers.
        if (product.protocol == LongxinweiProtocol) {
            processer = new BleLongxinweiProcesser();
        } else {
            // Any other protocol value gets BleDefaultProcesser, whose process and decodeOpus do
            // nothing.
            processer = new BleDefaultProcesser();
        }
    }

    /** WiFi连接信息 */
    public BleWifiConnection wifi;
    
    /** FTP连接信息 */
    public BleFTPConnection ftpConn;

    /** 当前操作的文件ID */
    public byte[] bleFileID;

    /**
     * 获取设备录音状态查询命令
     *
     * @return 状态查询命令字节数组，正在录音时返回null
     */
    public byte[] getBleRecordingStatusCmd() {
        // While a live recording runs, no status query is built and the caller gets null, the same
        // result as for a non-Longxinwei product.
        if (this.isRecording) return null;
        if (product.protocol == LongxinweiProtocol) {
            // A frame built from a command byte alone carries no payload; 0x02 is also the code
            // the processor turns into a recording-status callback.
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x02);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取启动蓝牙直播录音命令
     * 
     * @return 启动录音命令字节数组，正在录音时返回null
     */
    public byte[] getStartBleLiveRecordingCmd() {
        // A second start while isRecording is true returns null without touching the audio stream.
        if (this.isRecording) return null;
        // The stream is prepared before the protocol check, so it is set up even when the caller
        // gets a null frame back.
        if (processer != null) processer.setAudioStream();
        if (product.protocol == LongxinweiProtocol) {
            // isRecording is set only on the path that builds a frame, and it stays true until
            // getStopBleLiveRecordingCmd runs.
            this.isRecording = true;
            // Command 0x80 takes a one-byte argument: 0x01 here, 0x00 for stop, 0x02 for pause,
            // 0x03 for resume.
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x80, (byte) 0x01);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取停止蓝牙直播录音命令
     * 
     * @return 停止录音命令字节数组
     */
    public byte[] getStopBleLiveRecordingCmd() {
        // Stop has no isRecording guard, so the stream is closed on every call, even when nothing
        // was recording.
        if (processer != null) processer.closeAudioStream();
        if (product.protocol == LongxinweiProtocol) {
            // Clearing the flag here lets later start and status calls build frames again.
            this.isRecording = false;
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x80, (byte) 0x00);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取暂停蓝牙直播录音命令
     * 
     * @return 暂停录音命令字节数组
     */
    public byte[] getPauseBleLiveRecordingCmd() {
        // Pause and resume neither check nor change isRecording, so a paused recording still
        // counts as running and start stays blocked.
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x80, (byte) 0x02);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取恢复蓝牙直播录音命令
     * 
     * @return 恢复录音命令字节数组
     */
    public byte[] getResumeBleLiveRecordingCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x80, (byte) 0x03);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取蓝牙验证命令
     * 
     * @return 验证命令字节数组
     */
    public byte[] getVerifyBleCmd() {
        if (product.protocol == LongxinweiProtocol) {
            // The payload is the 21-byte block from buildVerifyCommand, taken from the phone's
            // clock at the moment of this call.
            byte[] cmd = buildVerifyCommand();
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x91, cmd);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取关闭蓝牙命令
     * 
     * @return 关闭命令字节数组
     */
    public byte[] getShutdownBleCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x85, (byte) 0x00);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取设备电量查询命令
     * 
     * @return 电量查询命令字节数组
     */
    public byte[] getBlePowerCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x01);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取设备重置命令
     * 
     * @return 重置命令字节数组
     */
    public byte[] getBleResetCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x86);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取FTP服务器IP地址查询命令
     * 
     * @return FTP IP查询命令字节数组
     */
    public byte[] getBleFtpIPCmd() {
        if (product.protocol == LongxinweiProtocol) {
            // Each FTP and Wi-Fi query sends only its command byte; the processor decodes replies
            // under the same codes (0x03 to 0x06, 0x0B, 0x0C).
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x03);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取FTP服务器端口查询命令
     * 
     * @return FTP端口查询命令字节数组
     */
    public byte[] getBleFtpPortCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x04);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取FTP服务器用户名查询命令
     * 
     * @return FTP用户名查询命令字节数组
     */
    public byte[] getBleFtpUserCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x05);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取FTP服务器密码查询命令
     * 
     * @return FTP密码查询命令字节数组
     */
    public byte[] getBleFtpPasswordCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x06);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取设备软件版本查询命令
     * 
     * @return 版本查询命令字节数组
     */
    public byte[] getBleSoftVersionCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x09);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取设备文件列表查询命令
     * 
     * @return 文件列表查询命令字节数组
     */
    public byte[] getBleListFilesCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x0a);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取WiFi SSID查询命令
     * 
     * @return WiFi SSID查询命令字节数组
     */
    public byte[] getBleWiFiSSIDCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x0b);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取WiFi密码查询命令
     * 
     * @return WiFi密码查询命令字节数组
     */
    public byte[] getBleWiFiPasswordCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x0c);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取文件检查命令
     * 
     * @return 文件检查命令字节数组
     */
    public byte[] getBleFilesCheckCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x0d);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取磁盘存储信息查询命令
     * 
     * @return 磁盘存储信息查询命令字节数组
     */
    public byte[] getBleDiskStorageCmd() {
        if (product.protocol == LongxinweiProtocol) {
            // 0x71 and 0x72 are the codes the processor matches for the storage and file-count
            // replies.
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x71);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取文件数量查询命令
     * 
     * @return 文件数量查询命令字节数组
     */
    public byte[] getBleFilesCountCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x72);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取WiFi启动命令
     * 
     * @return WiFi启动命令字节数组
     */
    public byte[] getBleWifiStartCmd() {
        if (product.protocol == LongxinweiProtocol) {
            // A 0x87 reply is reported as started or stopped only when its payload is two bytes
            // with a first byte of 1 or 0.
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x87, (byte) 0x01);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取WiFi停止命令
     * 
     * @return WiFi停止命令字节数组
     */
    public byte[] getBleWifiStopCmd() {
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x87, (byte) 0x00);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取固件升级准备命令
     * 
     * @param version 固件版本
     * @param length 固件长度
     * @return 固件升级准备命令字节数组
     */
    public byte[] getBleFirmwareUpgradeCmd(String version, int length) {
        if (product.protocol == LongxinweiProtocol) {
            // The payload is the version's UTF-8 bytes followed directly by four length bytes,
            // with no separator or length prefix, so "1.2" gives a 7-byte payload.
            byte[] versionData = version.getBytes(StandardCharsets.UTF_8);
            byte[] lengthData = NumberUtil.intToFourBytes(length);
            byte[] data = BytesUtil.mergeByteArrays(versionData, lengthData);
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x88, data);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取固件升级数据上传命令
     * 
     * @param index 数据包索引
     * @param data 固件数据
     * @return 固件升级数据上传命令字节数组
     */
    public byte[] getBleFirmwareUploadCmd(int index, byte[] data) {
        if (product.protocol == LongxinweiProtocol) {
            // Only two bytes carry the packet index, placed ahead of the chunk data; 0x88 and 0x89
            // replies both come back through onFirmwareUpdate.
            byte[] indexData = NumberUtil.intToTwoBytes(index);
            byte[] cmdData = BytesUtil.mergeByteArrays(indexData, data);
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x89, cmdData);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 获取文件删除命令
     * 
     * @return 文件删除命令字节数组
     */
    public byte[] getBleFileDeleteCmd() {
        // A delete needs the target's ID in bleFileID, which is sent as the whole payload; null or
        // empty returns null before the protocol is checked.
        if (bleFileID == null || bleFileID.length == 0) return null;
        if (product.protocol == LongxinweiProtocol) {
            LongxinweiFrame frame = new LongxinweiFrame((byte) 0x92, bleFileID);
            return frame.getFullFrame();
        } else {
            return null;
        }
    }

    /**
     * 设置音频解码参数
     * 配置Opus解码器的采样率、声道数和位深度
     */
    public void setAudioDecoder() {
        // The device address is logged only when a device was given.
        if (device != null) Log.d(TAG, "setBleController: device: " + device.getAddress());
        // Only the Longxinwei path configures decoding; other protocols leave the processor
        // untouched.
        if (product.protocol == LongxinweiProtocol) {
            OpusDecodeConfig decodeConfig = new OpusDecodeConfig();
            // 16000 Hz, one channel, two bytes per sample.
            decodeConfig.setSampleRate(16000);
            decodeConfig.setChannels(1);
            decodeConfig.setBitDepth(2);
            // The four entries pair an encoded byte count with a frame size, 40 with 160 and 80
            // with 320, in that repeating order.
            OpusDecodeFrameConfig[] frameConfigs = new OpusDecodeFrameConfig[4];
            frameConfigs[0] = new OpusDecodeFrameConfig();
            frameConfigs[0].setBytesCount(40);
            frameConfigs[0].setFrameSize(160);
            frameConfigs[1] = new OpusDecodeFrameConfig();
            frameConfigs[1].setBytesCount(80);
            frameConfigs[1].setFrameSize(320);
            frameConfigs[2] = new OpusDecodeFrameConfig();
            frameConfigs[2].setBytesCount(40);
            frameConfigs[2].setFrameSize(160);
            frameConfigs[3] = new OpusDecodeFrameConfig();
            frameConfigs[3].setBytesCount(80);
            frameConfigs[3].setFrameSize(320);
            decodeConfig.setFrameConfigs(frameConfigs);
            // processer is never null here, because the constructor always assigns it.
            processer.setOpusDecodeConfig(decodeConfig);
        }
    }

    public static byte[] encodeBCD(String input) {
        // 如果长度是奇数，补 0
        if (input.length() % 2 != 0) {
            // Left-padding puts the first digit in the low nibble of the first byte: "12345"
            // becomes "012345" and encodes to 0x01 0x23 0x45.
            input = "0" + input;
        }

        byte[] bcd = new byte[input.length() / 2];

        for (int i = 0; i < bcd.length; i++) {
            char high = input.charAt(i * 2);
            char low = input.charAt(i * 2 + 1);

            // Each pair of digits packs into one byte, the first in the high four bits and the
            // second in the low four; Character.digit gives -1 for a non-digit, and that value is
            // packed without an exception.
            int hiNibble = Character.digit(high, 10);
            int loNibble = Character.digit(low, 10);

            bcd[i] = (byte) ((hiNibble << 4) | loNibble);
        }

        return bcd;
    }

    public static byte[] buildVerifyCommand() {
        byte[] cmd = new byte[21]; // 所有为 0
        // Fourteen digits (four for the year, two each for month, day, hour, minute and second)
        // encode to exactly seven BCD bytes, which the three copies below depend on.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // LocalDateTime.now() reads the clock in the system default time zone.
        String formatted = LocalDateTime.now().format(formatter);
        Log.d(TAG, "buildVerifyCommand: " + formatted);
        byte[] timeBCD = encodeBCD(formatted);

        System.arraycopy(timeBCD, 0, cmd, 0, 7);  // 第一个时间
        System.arraycopy(timeBCD, 0, cmd, 7, 7);  // 第二个时间
        System.arraycopy(timeBCD, 0, cmd, 14, 7); // 第三个时间

        // The result is the same 7 bytes repeated three times, filling all 21.
        return cmd;
    }
}
