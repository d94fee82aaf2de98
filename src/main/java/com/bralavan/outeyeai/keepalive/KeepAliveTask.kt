package com.bralavan.outeyeai.keepalive

/**
 * 保活任务类型枚举
 * 每个任务对应通知中的一行内容
 */
enum class KeepAliveTask(val displayName: String, val notificationText: String) {
    /**
     * BLE 连接保活
     */
    BLE("BLE", "BLE 已连接"),
    
    /**
     * 录音保活
     */
    RECORD("RECORD", "正在录音");
}
