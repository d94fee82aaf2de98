/*
 * Mutable holder pairing a BLE characteristic UUID with the bytes to write to it.
 */
package com.bralavan.outeyeai.record;

import java.util.UUID;

public class BleWriteObject {
    public UUID characteristicUuid;
    public byte[] data;

    public BleWriteObject(UUID characteristicUuid, byte[] data) {
        this.characteristicUuid = characteristicUuid;
        this.data = data;
    }
}
