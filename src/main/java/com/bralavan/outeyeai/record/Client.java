/*
 * Operations of a file client bound to a Bluetooth device; results arrive through the Callback
 * given to setCallback.
 */
package com.bralavan.outeyeai.record;

import android.bluetooth.BluetoothDevice;

public interface Client {
    void setBluetoothDevice(BluetoothDevice device);
    void connect();
    void disconnect();
    void setCallback(Callback callback);
    void list();
    void remove(String filename);
    void download(String filename);
}
