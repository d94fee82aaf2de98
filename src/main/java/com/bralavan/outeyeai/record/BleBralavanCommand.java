/*
 * Lists the 16-bit command codes of the BLE protocol used by BleBralavanFrame, from 0x0000 to
 * 0x0016, plus UNKNOWN as a catch-all. Each constant carries its numeric value; getBytes turns it
 * into the two bytes NumberUtil.intToTwoBytes produces, and fromValue maps a received number back
 * to a constant.
 */
package com.bralavan.outeyeai.record;

import com.bralavan.outeyeai.util.NumberUtil;

public enum BleBralavanCommand {

    // =========================
    // 设备基础
    // =========================

    BATTERY_QUERY(0x0000),          // 电量查询

    FIRMWARE_UPDATE(0x0001),        // 设备固件升级



    // =========================
    // 音频相关（核心）
    // =========================

    AUDIO_DOWN_SEND_NO_PLAY(0x0002),       // 下发音源不播放

    AUDIO_DOWN_SEND_PLAY(0x0003),          // 下发音源并播放

    AUDIO_DOWN_SEND_AND_PLAY(0x0004),      // 下发音源并播放

    AUDIO_DOWN_SEND_AND_MIXED_PLAY(0x0005),        // 下发混音音乐

    AUDIO_DOWN_SEND_AND_MIXED_NO_PLAY(0x0006),     // 下发混音音乐

    AUDIO_REPORT_NO_PLAY(0x0007),          // 上报音频，不下发

    AUDIO_REPORT_AND_PLAY(0x0008),         // 上报音频，本地播放（监听）

    MIC_REPORT_NO_SEND(0x0009),            // 上报MIC，不下发

    MIC_REPORT_AND_SEND(0x000A),           // 上报MIC，下发



    // =========================
    // 音频模式控制（高级）
    // =========================

    AUDIO_MODE_ENABLE(0x000B),      // 允许设备开启音频功能

    AUDIO_MODE_CONFIRM(0x000C),     // 设备返回确认

    AUDIO_MODE_QUERY(0x000D),       // 查询当前模式

    AUDIO_MODE_SUPPORTS(0x000E),    // 支持的数据传输模式

    AUDIO_MODE_DISABLE(0x000F),     // 关闭音频功能



    // =========================
    // 编码相关
    // =========================

    MIC_REPORT_MONO_OPUS(0x0010),   // 单声道Opus 编码格式（MIC 上报）

    MIC_REPORT_STEREO_OPUS(0x0011), // 双声道Opus 编码格式（MIC 上报）

    MUSIC_REPORT_MONO_OPUS(0x0012), // 单声道Opus 编码格式（音乐上报）



    // =========================
    // 通话相关
    // =========================

    MAKE_PHONE_CALL(0x0013),        // 拨打电话

    ANSWER_THE_CALL(0x0014),        // 接听电话

    STOP_THE_CALL(0x0015),          // 结束通话

    AUDIO_DOWN_SEND_AND_REPLACE_PLAY(0x0016),  // 下发音源 循环替换 并播放

    // =========================
    // 兜底
    // =========================
    UNKNOWN(-1);



    /**
     * The code placed in a frame's command field, and also used as data bytes by the
     * BleBralavanFrame varargs constructor.
     */
    private final int value;



    BleBralavanCommand(int value) {

        this.value = value;

    }



    public int getValue() {

        return value;

    }


    public byte[] getBytes() {

        return NumberUtil.intToTwoBytes(value);

    }

    /**
     * A linear scan over values(); any number with no matching constant, such as 0x0017, returns
     * UNKNOWN, and so does -1, UNKNOWN's own value.
     */
    public static BleBralavanCommand fromValue(int value) {

        for (BleBralavanCommand cmd : values()) {

            if (cmd.value == value) {

                return cmd;

            }

        }

        return UNKNOWN;

    }

}
