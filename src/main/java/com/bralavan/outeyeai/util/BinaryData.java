/*
 * Holds a decoded packet body and its CRC result; fields are filled only when the type argument
 * equals Longxinwei, otherwise length, command and data keep their defaults of 0, 0 and null.
 */
package com.bralavan.outeyeai.util;

import java.util.Arrays;
import java.util.Objects;

public class BinaryData {

    public static String Longxinwei = "longxinwei";

    /*
     * 此数据的长度，命令字1字节+数据+校验字2字节
     * */
    public int length;
    /*
     * 命令字
     * */

    public byte command;
    /*
     * 字节数组，命令字和校验大域数据不包含
     * */
    public byte[] data;
    /**
     * 校验是否完整
     * */
    public boolean valid;

    public BinaryData(String data_type, byte[] value, boolean valid){
        this.valid = valid;
        if(Objects.equals(data_type, Longxinwei)){
            parseLongxinweiBody(value);
        }
    }


   private void parseLongxinweiBody(byte[] value){
        // Masking reads the length byte as unsigned, 0 to 255. The body needs at least two bytes.
        this.length = value[0] & 0xFF;
        this.command = value[1];
        // With a two-byte body, data stays null rather than empty.
        if(value.length > 2){
            this.data = Arrays.copyOfRange(value, 2, value.length);
        }
   }


}
