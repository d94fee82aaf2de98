package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import com.bralavan.outeyeai.util.LongxinweiFrame;
import com.bralavan.outeyeai.util.LongxinweiUtil;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * The host's side of a run: feeds the Android shadows what a device would give. Lines:
 * "grant PERMISSION…" — the user allows them;
 * "audio FILE.wav" — the microphone (AudioRecord) plays the WAV's PCM in a loop, in real time;
 * "share FILE…" — another app shares the files with MainActivity (ACTION_SEND_MULTIPLE);
 * "notifications" — prints the notifications shown.
 * "bluetooth true|false" — the user turns Bluetooth on or off.
 * A BLE headset: "advertise ADDRESS NAME MANUFACTURER_ID DATA_HEX RSSI" — it advertises to the running
 * scans; "gatt ADDRESS SERVICE_UUID CHARACTERISTIC_UUID…" — it offers that service and accepts a
 * connection; "written ADDRESS" — prints the bytes the app last wrote to it; "notify ADDRESS
 * CHARACTERISTIC_UUID COMMAND DATA_HEX" — it sends that LongxinweiFrame; "bleaudio ADDRESS
 * CHARACTERISTIC_UUID FILE.wav" — it streams the WAV as Opus audio packets, in real time.
 * Android's part of starting services (the intents the app started reach their Service) runs in step().
 */
public class Host {
  static ActivityController<MainActivity> activity;
  static ServiceController<? extends Service> service;

  public static void run(String command, List<JsonNode> args) throws Exception {
    switch (command) {
      case "grant":
        for (JsonNode permission : args) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.asText());
        break;
      case "audio":
        microphone(Files.readAllBytes(Path.of(args.get(0).asText())));
        break;
      case "share":
        ArrayList<Parcelable> uris = new ArrayList<>();
        for (JsonNode file : args) uris.add(Uri.fromFile(new File(file.asText()).getAbsoluteFile()));
        activity.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        break;
      case "notifications":
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        var notifications = manager.getActiveNotifications();
        System.out.println("notifications shown: " + notifications.length);
        for (var shown : notifications) {
          System.out.println("notification " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        break;
      case "bluetooth":
        shadowOf(adapter()).setEnabled(args.get(0).asBoolean());
        break;
      case "advertise":
        BluetoothDevice device = device(args.get(0).asText());
        shadowOf(device).setName(args.get(1).asText());
        byte[] data = HexFormat.of().parseHex(args.get(3).asText());
        ByteBuffer record = ByteBuffer.allocate(data.length + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) (data.length + 3)).put((byte) 0xFF).putShort((short) args.get(2).asInt()).put(data);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), args.get(4).asInt(), SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
          scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        break;
      case "gatt":
        BluetoothGattService offered = new BluetoothGattService(UUID.fromString(args.get(1).asText()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (JsonNode uuid : args.subList(2, args.size())) {
          BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid.asText()),
              BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
          characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
          offered.addCharacteristic(characteristic);
        }
        shadowOf(device(args.get(0).asText())).setGattConnectionInterceptor(gatt -> {
          shadowOf(gatt).addDiscoverableService(offered);
          offered.getCharacteristics().forEach(shadowOf(gatt)::allowCharacteristicNotification);
          new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(args.get(0).asText()));
        });
        break;
      case "written":
        System.out.println("written " + HexFormat.of().formatHex(shadowOf(gatt(args.get(0).asText())).getLatestWrittenBytes()));
        break;
      case "notify":
        byte[] frameData = HexFormat.of().parseHex(args.get(3).asText());
        notify(args, frameData.length == 0 ? new LongxinweiFrame((byte) args.get(2).asInt()).getFullFrame()
            : new LongxinweiFrame((byte) args.get(2).asInt(), frameData).getFullFrame());
        break;
      case "bleaudio":
        byte[] wav = Files.readAllBytes(Path.of(args.get(2).asText()));
        new Thread(() -> headsetAudio(args, wav)).start();
        break;
      default:
        throw new IllegalArgumentException("Unknown host line " + command);
    }
  }

  @SuppressWarnings("unchecked")
  static void startedServices() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (service == null) {
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
      }
      service.withIntent(intent).startCommand(0, 0);
      if (shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
    }
  }

  static BluetoothAdapter adapter() {
    return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  static BluetoothDevice device(String address) {
    return adapter().getRemoteDevice(address);
  }

  static BluetoothGatt gatt(String address) {
    List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
    return gatts.get(gatts.size() - 1);
  }

  /** The headset sends a notification on the characteristic named by args[1]. */
  static void notify(List<JsonNode> args, byte[] value) {
    BluetoothGatt gatt = gatt(args.get(0).asText());
    BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristic(UUID.fromString(args.get(1).asText()));
    characteristic.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
  }

  /**
   * The WAV's 16 kHz mono PCM as constant-bitrate Opus (32 kbit/s: 10 ms in 40 bytes, 20 ms in 80),
   * 60 ms a packet: 0x5A, length, command 0, audio command 00 90, the Opus frames, a CRC.
   */
  static void headsetAudio(List<JsonNode> args, byte[] wav) {
    try {
      OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
      encoder.setBitrate(32000);
      encoder.setUseVBR(false);
      int[] frames = {160, 320, 160, 320};
      for (int position = 44; position + 960 * 2 <= wav.length; ) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[] {0x5A, 0, 0, 0, (byte) 0x90});
        for (int samples : frames) {
          byte[] opus = new byte[samples / 4];
          packet.write(opus, 0, encoder.encode(wav, position, samples, opus, 0, opus.length));
          position += samples * 2;
        }
        byte[] body = packet.toByteArray();
        body[1] = (byte) (body.length - 2);
        packet.reset();
        packet.write(body);
        packet.write(LongxinweiUtil.getCRC16(Arrays.copyOfRange(body, 1, body.length)));
        notify(args, packet.toByteArray());
        Thread.sleep(60);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** PCM after the 44-byte WAV header, at 16 kHz mono 16-bit (32 bytes a millisecond). */
  static void microphone(byte[] wav) {
    byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private int position;

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[offset + i] = pcm[position++ % pcm.length];
        try {
          Thread.sleep(Math.max(1, size / 32));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
  }
}
