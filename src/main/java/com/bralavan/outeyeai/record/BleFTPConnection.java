/*
 * Holds the FTP address, port, user name and password as strings that start empty rather than
 * null, plus a connected flag that starts false.
 */
package com.bralavan.outeyeai.record;

/**
 * BLE FTP连接信息类
 * 用于存储FTP服务器的连接配置信息
 */
public class BleFTPConnection {
    /** FTP服务器IP地址 */
    public String ip;
    
    /** FTP服务器端口号 */
    public String port;
    
    /** FTP登录用户名 */
    public String username;
    
    /** FTP登录密码 */
    public String password;
    
    /** 连接状态标志 */
    public boolean isConnected;
    
    /**
     * 构造函数，初始化FTP连接信息
     */
    public BleFTPConnection(){
        ip = "";
        port = "";
        username = "";
        password = "";
        isConnected = false;
    }
}
