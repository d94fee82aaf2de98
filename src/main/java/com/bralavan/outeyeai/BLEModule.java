/*
 * Serves JavaScript's BLE calls and turns device callbacks into events. Scan results are
 * remembered by address, so connect can only target a device already reported. connect creates the
 * single current controller, and every later command, notification and audio callback goes through
 * it. Clearing that controller in onDisconnected is what ends the session. Notifications are
 * enabled in a chain: first the command characteristic after service discovery, then audio after
 * that descriptor write. A keep-alive is acquired on connect and released on each disconnect.
 */
package com.bralavan.outeyeai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bralavan.outeyeai.keepalive.KeepAliveManager;
import com.bralavan.outeyeai.keepalive.KeepAliveTask;
import com.bralavan.outeyeai.record.BleController;
import com.bralavan.outeyeai.record.BleManager;
import com.bralavan.outeyeai.record.BleProcessCallback;
import com.bralavan.outeyeai.record.BleProduct;
import com.bralavan.outeyeai.record.BleRecordingState;
import com.bralavan.outeyeai.record.BleUseLog;
import com.bralavan.outeyeai.util.StringUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * React Native module registered as "BLEModule". It joins BleManager (scan, GATT) with one
 * BleController per connected device: notification bytes go to the controller's processer, its
 * parsed replies become events, and its decoded PCM goes to MyNativeModule as its BleChannel.
 */
public class BLEModule extends ReactContextBaseJavaModule implements BleManager.BleCallback, BleProcessCallback {
  private static final String TAG = "BLEModule";

  private final BleManager bleManager;
  /** Devices and the product they matched, by address, as found by the scan. */
  private final Map<String, BluetoothDevice> foundDevices = new HashMap<>();
  /**
   * Both maps are keyed by address and are overwritten when a device is seen again; they are never
   * cleared, so connect can reach any device found since the module was made.
   */
  private final Map<String, BleProduct> foundProducts = new HashMap<>();
  /**
   * The one active device session; it is null before connect and after a disconnect, and every
   * command path checks for null before using it.
   */
  private BleController controller;

  public BLEModule(ReactApplicationContext reactContext) {
    super(reactContext);
    bleManager = new BleManager(reactContext);
    bleManager.setBleCallback(this);
  }

  @NonNull
  @Override
  public String getName() {
    return "BLEModule";
  }

  private void emit(String event, Object data) {
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit(event, data);
  }

  /** Resolves "" on success, else rejects with the parse error. */
  @ReactMethod
  public void setProducts(String json, Promise promise) {
    // An empty string from the parser means success; e.g. malformed JSON returns a message, which
    // becomes the rejection text.
    String error = BleProduct.setAllProductsFromJSON(json);
    if (error.isEmpty()) {
      promise.resolve(error);
    } else {
      promise.reject("BLE_PRODUCTS", error);
    }
  }

  @ReactMethod
  public void isBluetoothEnabled(Promise promise) {
    promise.resolve(bleManager.isBluetoothEnabled());
  }

  @ReactMethod
  public void startScan() {
    bleManager.startScan();
  }

  @ReactMethod
  public void stopScan() {
    bleManager.stopScan();
  }

  @ReactMethod
  public void connect(String address, Promise promise) {
    // Only addresses reported by onDeviceFound can be connected; any other address rejects at once
    // without touching Bluetooth.
    BluetoothDevice device = foundDevices.get(address);
    if (device == null) {
      promise.reject("BLE_CONNECT", "Device not found: " + address);
      return;
    }
    // The controller and its processer callback are set up before bleManager.connect, so
    // notifications arriving right after connection find a ready parser and decoder.
    controller = new BleController(foundProducts.get(address), device);
    controller.processer.setBleProcessCallback(this);
    controller.setAudioDecoder();
    bleManager.connect(device);
    // Resolves once the connect request is made, not when the link is up; BleConnected reports
    // that later.
    promise.resolve(address);
  }

  @ReactMethod
  public void disconnect() {
    bleManager.disconnect();
    // onDisconnected is called directly with status 0, so the controller is cleared and
    // BleDisconnected is emitted even if no GATT callback follows. A later callback for the same
    // device finds the controller gone and emits nothing.
    onDisconnected(controller == null ? null : controller.device, 0);
  }

  @ReactMethod
  public void release() {
    bleManager.release();
    onDisconnected(controller == null ? null : controller.device, 0);
  }

  /**
   * Sends BleController's get{name}Cmd(), e.g. "BlePower" or "StartBleLiveRecording". Rejects when
   * there is no device, no such command, or the product has no bytes for it.
   */
  @ReactMethod
  public void sendCommand(String name, Promise promise) {
    try {
      // Builds a method name by reflection, e.g. "BlePower" calls getBlePowerCmd(). With no
      // controller, or when that getter returns null, write rejects with "No command for this
      // device".
      write(controller == null ? null : (byte[]) BleController.class.getMethod("get" + name + "Cmd").invoke(controller), promise);
    } catch (ReflectiveOperationException e) {
      // A NoSuchMethodException lands here and becomes an "Unknown command" rejection.
      promise.reject("BLE_COMMAND", "Unknown command: " + name);
    }
  }

  /** fileId is the hex of the file ID given by a recording state event. */
  @ReactMethod
  public void deleteFile(String fileId, Promise promise) {
    // The parsed ID is stored on the controller before the delete command is requested. parseHex
    // throws IllegalArgumentException for an odd-length or non-hex fileId, before the promise is
    // answered.
    if (controller != null) controller.bleFileID = HexFormat.of().parseHex(fileId);
    write(controller == null ? null : controller.getBleFileDeleteCmd(), promise);
  }

  @ReactMethod
  public void firmwareUpgrade(String version, int length, Promise promise) {
    write(controller == null ? null : controller.getBleFirmwareUpgradeCmd(version, length), promise);
  }

  @ReactMethod
  public void firmwareUpload(int index, String hexData, Promise promise) {
    // The chunk arrives as hex text and is parsed to bytes; the index and the bytes go to the
    // controller, which builds the upload frame.
    write(controller == null ? null : controller.getBleFirmwareUploadCmd(index, HexFormat.of().parseHex(hexData)), promise);
  }

  /**
   * Callers pass null whenever controller is null, so a non-null command here means controller is
   * set.
   */
  private void write(byte[] command, Promise promise) {
    if (command == null) {
      promise.reject("BLE_COMMAND", "No command for this device");
      return;
    }
    // Every command goes to the product's command-receive characteristic; the promise resolves
    // with whatever writeCharacteristic returns, while BleDataSent reports the write's outcome.
    promise.resolve(bleManager.writeCharacteristic(UUID.fromString(controller.product.commandReceiveNotifyUUID), command));
  }

  @Override
  public void onDeviceFound(BluetoothDevice device, BleProduct product, int rssi, byte battery) {
    foundDevices.put(device.getAddress(), device);
    foundProducts.put(device.getAddress(), product);
    WritableMap map = Arguments.createMap();
    map.putString("id", device.getAddress());
    map.putString("name", device.getName());
    map.putInt("rssi", rssi);
    // Masks the signed byte into the range 0..255, e.g. (byte) 0x9C gives 156 instead of -100.
    map.putInt("battery", battery & 0xFF);
    map.putInt("protocol", product.protocol);
    map.putString("identifier", StringUtil.bytesToHex(product.getIdentifier()));
    emit("BleDeviceFound", map);
  }

  @Override
  public void onConnected(BluetoothDevice device) {
    KeepAliveManager.INSTANCE.acquire(KeepAliveTask.BLE, getReactApplicationContext());
    emit("BleConnected", device.getAddress());
  }

  @Override
  public void onDisconnected(BluetoothDevice device, int status) {
    // Release runs on every disconnect, whether or not the device matches the current controller.
    KeepAliveManager.INSTANCE.release(KeepAliveTask.BLE, getReactApplicationContext());
    // The reference comparison also covers a null device from disconnect or release with no
    // controller: nothing is emitted, and device.getAddress is never reached on null.
    if (controller != null && controller.device == device) {
      // The audio stream is closed before controller is cleared, so a decoding thread still
      // holding the old controller stops reading from it.
      controller.processer.closeAudioStream();
      controller = null;
      WritableMap map = Arguments.createMap();
      map.putString("id", device.getAddress());
      map.putInt("status", status);
      emit("BleDisconnected", map);
    }
  }

  /** Command notifications are turned on first; audio ones once that descriptor is written. */
  @Override
  public void onServicesDiscovered(BluetoothGatt gatt) {
    // An empty UUID string means the product has no command-broadcast characteristic, so no
    // notification is enabled and the audio one is never chained.
    if (controller != null && !controller.product.commandBroadcastNotifyUUID.isEmpty()) {
      bleManager.enableNotification(UUID.fromString(controller.product.commandBroadcastNotifyUUID), true);
    }
    emit("BleServicesDiscovered", gatt.getDevice().getAddress());
  }

  @Override
  public void onDescriptorWrite(UUID characteristicUuid, UUID descriptorUuid, byte[] data, int status) {
    // Compared case-insensitively because UUID.toString is lower case while the product's UUID
    // text may not be. Chaining the audio enable here keeps only one descriptor write pending at a
    // time.
    if (controller != null && characteristicUuid.toString().equalsIgnoreCase(controller.product.commandBroadcastNotifyUUID)
        && !controller.product.audioBroadcastNotifyUUID.isEmpty()) {
      bleManager.enableNotification(UUID.fromString(controller.product.audioBroadcastNotifyUUID), true);
    }
    // Sends text such as "<uuid> true", which reports a failed write as "false" instead of
    // rejecting anything.
    emit("BleNotificationEnabled", characteristicUuid + " " + (status == BluetoothGatt.GATT_SUCCESS));
  }

  @Override
  public void onDataSent(UUID characteristicUuid, boolean success) {
    emit("BleDataSent", success);
  }

  @Override
  public void onDataReceived(UUID characteristicUuid, byte[] data) {
    // Every notification is echoed to JavaScript as hex before parsing, including audio packets.
    emit("BleDataReceived", StringUtil.bytesToHex(data));
    if (controller != null) controller.processer.process(data);
  }

  @Override
  public void onFirmwareUpdate(int offset) {
    emit("BleFirmwareUpdate", offset);
  }

  /** Decodes the processer's audio stream on its own thread until the live recording stops. */
  @Override
  public void onAudioStarted() {
    emit("BleAudioStarted", null);
    // The thread keeps the controller it started with, so setting the field to null on disconnect
    // does not interrupt it. The loop runs while that controller's isRecording holds, and an
    // IOException ends it.
    BleController current = controller;
    new Thread(() -> {
      try {
        while (current.isRecording) current.processer.decodeOpus();
      } catch (IOException e) {
        Log.e(TAG, "decodeOpus: ", e);
      }
    }).start();
  }

  @Override
  public void onAudioStopped() {
    emit("BleAudioStopped", null);
  }

  @Override
  public void onWifiStarted() {
    // Connection details from the device's replies are stored on the controller as well as
    // emitted, and are dropped when it is replaced; the null check covers replies that arrive
    // after a disconnect.
    if (controller != null) controller.wifi.isOnline = true;
    emit("BleWifiStarted", null);
  }

  @Override
  public void onWifiStopped() {
    if (controller != null) controller.wifi.isOnline = false;
    emit("BleWifiStopped", null);
  }

  private WritableMap stateMap(BleRecordingState state) {
    WritableMap map = Arguments.createMap();
    map.putInt("status", state.getStatus());
    map.putInt("error", state.getError());
    // A missing file ID is sent to JavaScript as null, not as an empty hex string.
    map.putString("fileID", state.getFileID() == null ? null : StringUtil.bytesToHex(state.getFileID()));
    return map;
  }

  @Override
  public void onRecordingStatusReceived(BleRecordingState state) {
    emit("BleRecordingStatus", stateMap(state));
  }

  @Override
  public void onRecordingStateUpdated(BleRecordingState state) {
    emit("BleRecordingStateUpdated", stateMap(state));
  }

  @Override
  public void onRecordingFileDeleted(BleRecordingState state) {
    emit("BleRecordingFileDeleted", stateMap(state));
  }

  @Override
  public void onPowerReceived(int power) {
    emit("BlePower", power);
  }

  @Override
  public void onVerifyReceived(int result) {
    emit("BleVerify", result);
  }

  @Override
  public void onVersionReceived(String version) {
    emit("BleVersion", version);
  }

  /** Decoded PCM from the headset goes to MyNativeModule, which feeds it to BLE ASR. */
  @Override
  public void writeAudio(byte[] data) {
    // The receiving module is looked up on every audio chunk rather than cached.
    getReactApplicationContext().getNativeModule(MyNativeModule.class).onBleAudio(data);
  }

  @Override
  public void onUseLogReceived(BleUseLog[] logs) {
    WritableArray array = Arguments.createArray();
    for (BleUseLog log : logs) {
      WritableMap map = Arguments.createMap();
      // BCD time bytes read directly as decimal digits in hex, e.g. bytes 0x20 0x26 become "2026".
      map.putString("time", StringUtil.bytesToHex(log.bcdTime));
      map.putInt("minutes", log.minutes);
      array.pushMap(map);
    }
    emit("BleUseLog", array);
  }

  @Override
  public void onWifiSSIDReceived(String ssid) {
    if (controller != null) controller.wifi.SSID = ssid;
    emit("BleWifiSSID", ssid);
  }

  @Override
  public void onWifiPasswordReceived(String password) {
    if (controller != null) controller.wifi.password = password;
    emit("BleWifiPassword", password);
  }

  @Override
  public void onFilesCountReceived(int count) {
    emit("BleFilesCount", count);
  }

  @Override
  public void onFilesStorageReceived(boolean isUnify, int storagedMemory, int availableMemory) {
    WritableMap map = Arguments.createMap();
    map.putBoolean("isUnify", isUnify);
    map.putInt("storagedMemory", storagedMemory);
    map.putInt("availableMemory", availableMemory);
    emit("BleFilesStorage", map);
  }

  @Override
  public void onFilesExistsReceived(int fileCount) {
    emit("BleFilesExists", fileCount);
  }

  @Override
  public void onFTPIPReceived(String ip) {
    if (controller != null) controller.ftpConn.ip = ip;
    emit("BleFTPIP", ip);
  }

  @Override
  public void onFTPPortReceived(String port) {
    if (controller != null) controller.ftpConn.port = port;
    emit("BleFTPPort", port);
  }

  @Override
  public void onFTPUserReceived(String user) {
    if (controller != null) controller.ftpConn.username = user;
    emit("BleFTPUser", user);
  }

  @Override
  public void onFTPPasswordReceived(String password) {
    if (controller != null) controller.ftpConn.password = password;
    emit("BleFTPPassword", password);
  }
}
