/*
 * Describes an audio packet as a command part, a data part and the data byte count.
 */
package com.bralavan.outeyeai.util;

public interface Audio {

    // 数据长度，只返回实际数据字节数量
    int getLength();
    // 音频命令
    byte[] getCommand();
    // 音频数据
    byte[] getData();



}
