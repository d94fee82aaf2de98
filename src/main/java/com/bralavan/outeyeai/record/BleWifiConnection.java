package com.bralavan.outeyeai.record;

/**
 * Plain holder with public, unchecked fields, so SSID or password may be null.
 */
public class BleWifiConnection {
    /**
     * Wi-Fi name
     */
    public String SSID;
    /**
     * Wi-Fi password
     */
    public String password;
    /**
     * 是否在线
     */
    public boolean isOnline;
}
