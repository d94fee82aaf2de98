package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavan.outeyeai.util.LongxinweiFrame;
import com.bralavan.outeyeai.util.LongxinweiUtil;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The host's side of a run: feeds the Android shadows what a device would give. Lines:
 * "grant PERMISSION…" — the user allows them;
 * "audio FILE.wav" — the microphone (AudioRecord) plays the WAV's PCM in a loop, in real time;
 * "share FILE…" — another app shares the files with MainActivity (ACTION_SEND_MULTIPLE);
 * "notifications" — prints the notifications shown;
 * "overlay true|false" — the user allows the app to draw over other apps, or not;
 * "screen" — prints the text and images each window shows, and whether the app was moved to the background.
 * "spp ADDRESS NAME FILE…" — a paired headset whose SPP server (RFCOMM) holds these recordings: a
 * FILE.wav as FILE.opus (Opus packets of 40 bytes, 20 ms each), any other file as it is.
 * "headset ADDRESS NAME" — Bluetooth is on and a paired hands-free headset is connected; "sco
 * connected|disconnected" — its SCO audio link changes; "route" — prints the audio mode, speaker and SCO;
 * "wifi true|false" — networks the app requests from then on are found, or not.
 * "bluetooth true|false" — the user turns Bluetooth on or off.
 * A BLE headset: "advertise ADDRESS NAME MANUFACTURER_ID DATA_HEX RSSI" — it advertises to the running
 * scans; "gatt ADDRESS SERVICE_UUID CHARACTERISTIC_UUID…" — it offers that service and accepts a
 * connection; "written ADDRESS" — prints the bytes the app last wrote to it; "notify ADDRESS
 * CHARACTERISTIC_UUID COMMAND DATA_HEX" — it sends that LongxinweiFrame; "bleaudio ADDRESS
 * CHARACTERISTIC_UUID FILE.wav" — it streams the WAV as Opus audio packets, in real time.
 * Android's part of starting services and activities runs in step(): the app's own reach their class,
 * others (settings screens) are printed.
 */
public class Host {
  static ActivityController<MainActivity> activity;
  static ServiceController<? extends Service> service;
  static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
  static Boolean wifiInRange;
  static final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();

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
      case "spp":
        BluetoothDevice paired = device(args.get(0).asText());
        shadowOf(paired).setName(args.get(1).asText());
        shadowOf(adapter()).setBondedDevices(Set.of(paired));
        PairedHeadset.files.clear();
        for (JsonNode file : args.subList(2, args.size())) {
          String name = Path.of(file.asText()).getFileName().toString();
          byte[] bytes = Files.readAllBytes(Path.of(file.asText()));
          if (name.endsWith(".wav")) PairedHeadset.files.put(name.replace(".wav", ".opus"), opus(bytes, 320, 40));
          else PairedHeadset.files.put(name, bytes);
        }
        break;
      case "overlay":
        ShadowSettings.setCanDrawOverlays(args.get(0).asBoolean());
        break;
      case "screen":
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
          View root = WindowManagerGlobal.getInstance().getRootView(window);
          List<String> texts = new ArrayList<>();
          shownTexts(root, texts);
          CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
          if (!texts.isEmpty()) System.out.println("window " + (title.length() > 0 ? title : "overlay") + ": " + String.join(" | ", texts));
        }
        if (shadowOf(activity.get()).isTaskMovedToBack()) System.out.println("app moved to the background");
        break;
      case "headset":
        BluetoothDevice headset = device(args.get(0).asText());
        shadowOf(headset).setName(args.get(1).asText());
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(headset).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb")});
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(Set.of(headset));
        shadowOf(adapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(profile).addConnectedDevice(headset);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.HEADSET, profile);
        break;
      case "sco":
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
            args.get(0).asText().equals("connected") ? AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        break;
      case "route":
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        System.out.println("audio mode " + audio.getMode() + ", speaker " + audio.isSpeakerphoneOn() + ", sco " + audio.isBluetoothScoOn());
        break;
      case "wifi":
        wifiInRange = args.get(0).asBoolean();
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

  static void shownTexts(View view, List<String> texts) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) texts.add("[image]");
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  /** Android answers the app's network requests once the host has said whether the network is found. */
  static void networks() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
      if (wifiInRange == null || !answered.add(callback)) continue;
      if (wifiInRange) callback.onAvailable(ShadowNetwork.newInstance(answered.size()));
      else callback.onUnavailable();
    }
  }

  @SuppressWarnings("unchecked")
  static void startedActivities() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
        started.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
      } else {
        System.out.println("activity started: " + intent.getAction() + " " + intent.getData());
      }
    }
    started.removeIf(controller -> controller.get().isFinishing() && controller.pause().stop().destroy() != null);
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

  /** The WAV's 16 kHz mono PCM as constant-bitrate Opus frames of the given samples and bytes, in turn. */
  static byte[] opus(byte[] wav, int... samplesAndBytes) throws Exception {
    OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
    encoder.setBitrate(samplesAndBytes[1] * 8 * 16000 / samplesAndBytes[0]);
    encoder.setUseVBR(false);
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    for (int position = 44, i = 0; position + samplesAndBytes[i] * 2 <= wav.length; i = (i + 2) % samplesAndBytes.length) {
      byte[] frame = new byte[samplesAndBytes[i + 1]];
      frames.write(frame, 0, encoder.encode(wav, position, samplesAndBytes[i], frame, 0, frame.length));
      position += samplesAndBytes[i] * 2;
    }
    return frames.toByteArray();
  }

  /**
   * The WAV as Opus at 32 kbit/s (10 ms in 40 bytes, 20 ms in 80), 60 ms a packet: 0x5A, length,
   * command 0, audio command 00 90, the Opus frames, a CRC.
   */
  static void headsetAudio(List<JsonNode> args, byte[] wav) {
    try {
      byte[] audio = opus(wav, 160, 40, 320, 80);
      for (int position = 0; position + 240 <= audio.length; position += 240) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[] {0x5A, (byte) 243, 0, 0, (byte) 0x90});
        packet.write(audio, position, 240);
        packet.write(LongxinweiUtil.getCRC16(Arrays.copyOfRange(packet.toByteArray(), 1, 245)));
        notify(args, packet.toByteArray());
        Thread.sleep(60);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A paired headset's SPP server: each RFCOMM socket the app opens is answered request by request
   * (operation, length, name) with the operation, a length, the name and a newline, then the list,
   * the file or, after a removal, the list left.
   */
  @Implements(BluetoothDevice.class)
  public static class PairedHeadset extends ShadowBluetoothDevice {
    static final Map<String, byte[]> files = new LinkedHashMap<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
      BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
      ShadowBluetoothSocket shadow = Shadow.extract(socket);
      new Thread(() -> serve(shadow)).start();
      return socket;
    }

    private static void serve(ShadowBluetoothSocket socket) {
      try (DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
           DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder())) {
        while (true) {
          short operation = in.readShort();
          byte[] name = new byte[in.readInt()];
          in.readFully(name);
          String file = new String(name, StandardCharsets.UTF_8);
          if (operation == 3) files.remove(file);
          byte[] answer = operation == 2 ? files.getOrDefault(file, new byte[0])
              : String.join("\n", files.keySet()).getBytes(StandardCharsets.UTF_8);
          out.writeShort(operation);
          out.writeInt(name.length + answer.length);
          out.write(name);
          out.write('\n');
          out.write(answer);
          out.flush();
        }
      } catch (java.io.IOException e) {
        // the app closed the socket
      }
    }
  }

  /** Android's media extractor, for WAV files: one raw audio track, read 20 ms a sample. */
  @Implements(MediaExtractor.class)
  public static class WavExtractor {
    private byte[] pcm = new byte[0];
    private MediaFormat format;
    private int position;
    private int bytesPerSecond;

    @Implementation
    protected void setDataSource(String path) throws IOException {
      ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
      if (wav.limit() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return; // "RIFF", "WAVE"
      bytesPerSecond = wav.getInt(28);
      for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4)) {
        if (wav.getInt(at) == 0x61746164) pcm = Arrays.copyOfRange(wav.array(), at + 8, Math.min(wav.limit(), at + 8 + wav.getInt(at + 4))); // "data"
      }
      format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.getInt(24), wav.getShort(22));
      format.setLong(MediaFormat.KEY_DURATION, pcm.length * 1_000_000L / bytesPerSecond);
    }

    @Implementation
    protected int getTrackCount() {
      return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
      return format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected long getSampleTime() {
      return position < pcm.length ? position * 1_000_000L / bytesPerSecond : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
      if (position >= pcm.length) return -1;
      int size = Math.min(Math.min(bytesPerSecond / 50, pcm.length - position), buffer.capacity() - offset);
      buffer.position(offset);
      buffer.put(pcm, position, size);
      return size;
    }

    @Implementation
    protected boolean advance() {
      position += bytesPerSecond / 50;
      return position < pcm.length;
    }

    @Implementation
    protected void release() {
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
