/*
 * Decodes packets received from a Longxinwei-protocol recorder and reports them through the
 * callback inherited from BleBaseProcesser. process first parses the bytes with LongxinweiUtil. A
 * packet that fails its check and has command 0 is treated as audio and written to the inherited
 * stream. Any other packet is dispatched by command code to one callback. The class also sets the
 * audio buffer size at 15360 bytes and the firmware chunk length at 240.
 */
package com.bralavan.outeyeai.record;

import android.util.Log;

import com.bralavan.outeyeai.util.BinaryData;
import com.bralavan.outeyeai.util.CircularByteStream;
import com.bralavan.outeyeai.util.LongxinweiAudio;
import com.bralavan.outeyeai.util.LongxinweiUtil;
import com.bralavan.outeyeai.util.NumberUtil;
import com.bralavan.outeyeai.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Longxinwei BLE处理器类
 * 处理Longxinwei设备协议的BLE通信和数据解析
 */
public class BleLongxinweiProcesser extends BleBaseProcesser {
    /** 日志标签 */
    private static final String TAG = "BleLongxinweiProcesser";

    /**
     * 获取音频数据流
     * 
     * @return 音频数据流对象
     */
    @Override
    public CircularByteStream getAudioStream() {
        // Each call returns a new 15360-byte circular buffer, fifteen times the default
        // processor's 1024.
        return new CircularByteStream(15360);
    }

    @Override
    public void process(byte[] data) {
        // Without a callback nothing can be reported, so the packet, audio included, is dropped
        // before parsing.
        if (callback == null) {
            Log.w(TAG, "process: failed, callback is null");
            return;
        }
        // 解析二进制数据
        BinaryData extractBinaryData = LongxinweiUtil.extractBinaryData(data);
        Log.d(TAG, "onDataReceived: CRC valid: " + extractBinaryData.valid +
                " extract cmd: " + StringUtil.byteToHex(extractBinaryData.command) +
                " data: " + StringUtil.bytesToHex(extractBinaryData.data));
        
        // 处理校验失败且命令为0的数据包（音频数据）
        if (!extractBinaryData.valid && extractBinaryData.command == 0) {
            // Audio is rebuilt by appending the two raw bytes just before the final two to the
            // extracted data; for a 100-byte packet these are indexes 96 and 97.
            byte[] tempData = Arrays.copyOfRange(data, data.length - 4, data.length - 2);
            byte[] mixBytes = new byte[extractBinaryData.data.length + tempData.length];
            System.arraycopy(extractBinaryData.data, 0, mixBytes, 0, extractBinaryData.data.length);
            System.arraycopy(tempData, 0, mixBytes, extractBinaryData.data.length, tempData.length);

            LongxinweiAudio audioData = new LongxinweiAudio(mixBytes);

            String cmd = StringUtil.bytesToHex(audioData.getCommand());
            // Only audio whose command reads 0090 in hex is used; any other invalid command-0
            // packet is dropped.
            if (cmd.equals("0090")) { // 音频数据命令
                Log.d(TAG, "onDataReceived: length: " + audioData.getLength() +
                        " extract cmd: " + cmd + " data: " + StringUtil.bytesToHex(audioData.getData()));

                // onAudioStarted fires on the first audio packet while isAudioStarted is false,
                // and the flag then keeps later packets from repeating it.
                if (!isAudioStarted) {
                    callback.onAudioStarted();
                    isAudioStarted = true;
                }

                // 将音频数据写入流
                if (stream != null) {
                    // When stream is null or tryWrite refuses, the packet is lost, with a warning
                    // only in the refused case.
                    boolean success = stream.tryWrite(audioData.getData(), 0, audioData.getLength());
                    if (!success) {
                        Log.w(TAG, "onDataReceived: audio write failed, audio stream is closed or is full.");
                    }
                }
            }
        } else {
            // 处理命令数据包
            if (!extractBinaryData.valid) {
                // 校验失败时直接从原始数据中截取数据部分
                if (data.length > 5) {
                    // A packet whose check failed is recut from the raw bytes, dropping three
                    // bytes in front and two at the end, so a 10-byte packet keeps indexes 3 to 7;
                    // packets of five bytes or fewer keep what extraction returned.
                    byte[] trimmedData = new byte[data.length - 5];
                    System.arraycopy(data, 3, trimmedData, 0, data.length - 5);
                    extractBinaryData.data = trimmedData; // 去除包头包尾，仅保留数据部分
                }
            }
            
            // Shared by the cases that report a number; a command code with no case below gets no
            // callback.
            int integerData;
            // 根据命令类型处理不同的数据
            switch (extractBinaryData.command) {
                // Power is the first byte, read unsigned, times ten, so 0x07 reports 70; an empty
                // payload reports 0.
                case 0x01: // 设备电量响应
                    integerData = 0;
                    if (extractBinaryData.data.length > 0) {
                        integerData = extractBinaryData.data[0] & 0xFF;
                    }
                    callback.onPowerReceived(integerData * 10); // 电量值乘以10
                    break;
                case 0x02: // 蓝牙录音状态
                    // Status and error are both set from data[0], unlike the 0x80 reply, which has
                    // a separate error byte.
                    BleRecordingState bleRecordingState = new BleRecordingState();
                    if (extractBinaryData.data.length >= 1) {
                        bleRecordingState.setStatus(extractBinaryData.data[0]);
                        bleRecordingState.setError(extractBinaryData.data[0]);
                    }
                    // The file ID is the 13 bytes after data[0].
                    if (extractBinaryData.data.length >= 14) {
                        // The 14-byte minimum makes this copy always full; shorter payloads leave
                        // the ID unset.
                        byte[] bytes = new byte[13];
                        System.arraycopy(extractBinaryData.data, 1, bytes, 0, Math.min(extractBinaryData.data.length - 1, bytes.length));
                        bleRecordingState.setFileID(bytes);
                    }
                    callback.onRecordingStatusReceived(bleRecordingState);
                    break;
                case 0x03: // FTP IP地址
                    // The whole payload is taken as UTF-8 with no trimming, so any padding bytes
                    // stay in the string.
                    String ip = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onFTPIPReceived(ip);
                    break;
                case 0x04: // FTP端口号
                    String port = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onFTPPortReceived(port);
                    break;
                case 0x05: // FTP用户名
                    String username = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onFTPUserReceived(username);
                    break;
                case 0x06: // FTP密码
                    // Each password byte is flipped back with XOR 0xFF before UTF-8 decoding, so
                    // 0x9E becomes 0x61; this overwrites extractBinaryData.data in place.
                    for (int i = 0; i < extractBinaryData.data.length; i++) {
                        extractBinaryData.data[i] = (byte) (extractBinaryData.data[i] ^ 0xFF);
                    }
                    String password = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onFTPPasswordReceived(password);
                    break;
                case 0x09: // 设备软件版本
                    String version = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onVersionReceived(version);
                    break;
                case 0x0A: // 蓝牙使用日志
                    // The payload is split into 8-byte entries by parseUseLogs.
                    BleUseLog[] bleUseLogs = parseUseLogs(extractBinaryData.data);
                    callback.onUseLogReceived(bleUseLogs);
                    break;
                case 0x0B: // WiFi SSID
                    String ssid = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onWifiSSIDReceived(ssid);
                    break;
                case 0x0C: // WiFi密码
                    // Same byte inversion as the FTP password.
                    for (int i = 0; i < extractBinaryData.data.length; i++) {
                        extractBinaryData.data[i] = (byte) (extractBinaryData.data[i] ^ 0xFF);
                    }
                    String wifiPassword = new String(extractBinaryData.data, StandardCharsets.UTF_8);
                    callback.onWifiPasswordReceived(wifiPassword);
                    break;
                case 0x0D: // 蓝牙录音文件存在状态
                    integerData = 0;
                    if (extractBinaryData.data.length > 0) {
                        integerData = extractBinaryData.data[0] & 0xFF;
                    }
                    callback.onFilesExistsReceived(integerData);
                    break;
                case 0x72: // 蓝牙录音文件数量
                    integerData = 0;
                    // The count needs four bytes: with fewer it reports 0, and bytes past the
                    // fourth are ignored.
                    if (extractBinaryData.data.length >= 4) {
                        byte[] countBuf = new byte[4];
                        System.arraycopy(extractBinaryData.data, 0, countBuf, 0, 4);
                        integerData = NumberUtil.fourBytesToInt(countBuf);
                    }
                    callback.onFilesCountReceived(integerData);
                    break;
                case 0x71: // 磁盘空间状态
                    boolean isAvailable;
                    int total = 0;
                    int used = 0;
                    // Sizes are read only when the first byte is 1 and seven bytes are present;
                    // otherwise unavailable is reported with total and used both 0.
                    if ((extractBinaryData.data.length > 0 ? (extractBinaryData.data[0] & 0xFF) : 0) == 1 && extractBinaryData.data.length >= 7) {
                        isAvailable = true;

                        int high = extractBinaryData.data[1] & 0xFF;
                        int low = NumberUtil.bytesToInt(extractBinaryData.data[2], extractBinaryData.data[3]);
                        // Each size is a one-byte high part times 1024 plus a two-byte low part,
                        // so high 2 with low 300 gives 2348.
                        total = high * 1024 + low;

                        high = extractBinaryData.data[4] & 0xFF;
                        low = NumberUtil.bytesToInt(extractBinaryData.data[5], extractBinaryData.data[6]);
                        used = high * 1024 + low;
                    } else {
                        isAvailable = false;
                    }
                    callback.onFilesStorageReceived(isAvailable, total, used);
                    break;
                // The (byte) cast makes codes of 0x80 and above match the negative value a signed
                // byte holds.
                case (byte) 0x80: // 蓝牙录音状态控制
                    BleRecordingState bleRecordingState2 = new BleRecordingState();
                    if (extractBinaryData.data.length >= 1) {
                        bleRecordingState2.setStatus(extractBinaryData.data[0]);
                    }
                    // Here status and error have separate bytes, so the file ID starts at data[2]
                    // and needs 15 bytes.
                    if (extractBinaryData.data.length >= 2) {
                        bleRecordingState2.setError(extractBinaryData.data[1]);
                    }
                    if (extractBinaryData.data.length >= 15) {
                        byte[] bytes = new byte[13];
                        System.arraycopy(extractBinaryData.data, 2, bytes, 0, Math.min(extractBinaryData.data.length - 2, bytes.length));
                        bleRecordingState2.setFileID(bytes);
                    }
                    callback.onRecordingStateUpdated(bleRecordingState2);
                    break;
                case (byte) 0x87: // WiFi状态控制
                    // Only a two-byte payload counts; a first byte other than 0 or 1 produces no
                    // callback.
                    if (extractBinaryData.data.length == 2) {
                        int firstByte = extractBinaryData.data[0];
                        if (firstByte == 0) {
                            callback.onWifiStopped();
                        } else if (firstByte == 1) {
                            callback.onWifiStarted();
                        }
                    }
                    break;
                case (byte) 0x88: // 固件升级状态控制
                case (byte) 0x89: // 固件升级数据下发
                    if (extractBinaryData.data != null && extractBinaryData.data.length == 2) {
                        // Both upgrade codes report a two-byte payload as an offset, passing
                        // data[1] first, the reverse of the order used in the 0x71 reads; other
                        // lengths give no callback.
                        int offset = NumberUtil.bytesToInt(extractBinaryData.data[1], extractBinaryData.data[0]);
                        callback.onFirmwareUpdate(offset);
                    }
                    break;
                case (byte) 0x91: // APP鉴权
                    if (extractBinaryData.data != null && extractBinaryData.data.length > 0) {
                        // The result is the first byte read unsigned, or 0 when the payload is
                        // empty.
                        callback.onVerifyReceived(extractBinaryData.data[0] & 0xFF);
                    } else {
                        callback.onVerifyReceived(0);
                    }
                    break;
                case (byte) 0x92: // 蓝牙录音文件删除
                    // Built like the 0x02 reply, with status and error both taken from data[0].
                    BleRecordingState bleRecordingState3 = new BleRecordingState();
                    if (extractBinaryData.data.length >= 1) {
                        bleRecordingState3.setStatus(extractBinaryData.data[0]);
                        bleRecordingState3.setError(extractBinaryData.data[0]);
                    }
                    if (extractBinaryData.data.length >= 14) {
                        byte[] bytes = new byte[13];
                        System.arraycopy(extractBinaryData.data, 1, bytes, 0, Math.min(extractBinaryData.data.length - 2, bytes.length));
                        bleRecordingState3.setFileID(bytes);
                    }
                    callback.onRecordingFileDeleted(bleRecordingState3);
                    break;
            }
        }
    }

    /**
     * 解析使用日志数据
     * 
     * @param data 原始数据字节数组
     * @return 解析后的使用日志数组
     */
    private BleUseLog[] parseUseLogs(byte[] data){
        // Null or empty input gives an empty array rather than null.
        if (data == null || data.length == 0) return new BleUseLog[0];
        // Only whole 8-byte entries are read, so 20 bytes give two logs and the last four bytes
        // are dropped.
        int size = data.length / 8; // 每8个字节一条日志
        BleUseLog[] logs = new BleUseLog[size];
        for (int i = 0; i < size; i++) {
            BleUseLog bleUseLog = new BleUseLog();
            bleUseLog.bcdTime = new byte[6];
            // Each entry is six BCD time bytes followed by a big-endian minute count, so 0x01 0x2C
            // gives 300.
            System.arraycopy(data, i * 8, bleUseLog.bcdTime, 0, 6);
            byte[] minutes = new byte[2];
            System.arraycopy(data, i * 8 + 6, minutes, 0, 2);
            bleUseLog.minutes = ((minutes[0] & 0xFF) << 8) | (minutes[1] & 0xFF);
            logs[i] = bleUseLog;
        }
        return logs;
    }

    /**
     * 获取升级包长度
     * 
     * @return 升级包长度（字节）
     */
    @Override
    public int getUpgradePacketLength() {
        // Fixed chunk length for firmware upload on this protocol.
        return 240;
    }
}
