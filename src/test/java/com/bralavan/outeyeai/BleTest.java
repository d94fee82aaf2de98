/*
 * Each test starts with a product list, two advertisements and a GATT table fed through host
 * commands, then connects to the headset. Assertions read the printed log: events, written bytes
 * and the order of host lines. An Aliyun test server is started so BLE ASR has something to reach.
 */
package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralavan.outeyeai.servers.AliyunServer;
import com.bralavan.outeyeai.util.LongxinweiFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.HexFormat;
import java.util.List;

/** A BLE headset played by Robolectric's Bluetooth shadows: scan, connect, commands, replies, live audio. */
public class BleTest extends Booted {
  /**
   * Tail of the standard Bluetooth base UUID, with the closing quote included so "\"0000ae01" +
   * UUID forms a quoted JSON string.
   */
  private static final String UUID = "-0000-1000-8000-00805f9b34fb\"";
  /**
   * Quoted address with a trailing space, ready to be followed by the next argument.
   */
  private static final String HEADSET = "\"12:34:56:78:9A:BC\" ";
  private Calls calls;

  @Before
  public void connect() throws Exception {
    AliyunServer.start();
    calls = new Calls(modules);
    calls.run(List.of(
        "grant \"android.permission.BLUETOOTH_SCAN\" \"android.permission.BLUETOOTH_CONNECT\"",
        "bluetooth true",
        "BLEModule.setProducts [{\"protocol\": 1, \"manufacturer_id\": 2653, \"company_id\": 66, \"product_id\": 7, "
            + "\"product_index\": 1, \"battery_index\": 2, \"bytes_min_length\": 3, \"command_receive_notify\": \"0000ae01" + UUID
            + ", \"command_broadcast_notify\": \"0000ae02" + UUID + ", \"audio_broadcast_notify\": \"0000ae03" + UUID + "}]",
        "BLEModule.startScan",
        "advertise \"12:34:56:78:9A:BD\" \"Other\" 2653 \"430755\" -70",
        "advertise " + HEADSET + "\"Headset\" 2653 \"420755\" -58",
        "gatt " + HEADSET + "\"0000ae00" + UUID + " \"0000ae01" + UUID + " \"0000ae02" + UUID + " \"0000ae03" + UUID,
        "BLEModule.connect " + HEADSET));
    awaitPrinted("event BleDeviceFound \\{\"id\":\"12:34:56:78:9A:BC\",\"name\":\"Headset\",\"rssi\":-58,\"battery\":85");
    // The next printed line after the other device's advertisement is the following command, so no
    // BleDeviceFound event came between them.
    awaitPrinted("\"Other\" 2653 \"430755\" -70\n> advertise"); // another product's advertisement is not reported
    awaitPrinted("event BleConnected");
  }

  @After
  public void disconnect() throws Exception {
    // Disconnecting after each test also releases the keep-alive acquired on connect.
    calls.run("BLEModule.disconnect");
  }

  @Test
  public void commandIsWrittenAndTheReplyBecomesEvents() throws Exception {
    calls.run(List.of("BLEModule.sendCommand \"BlePower\"", "written " + HEADSET,
        "notify " + HEADSET + "\"0000ae02" + UUID + " 1 \"08\"",
        "notify " + HEADSET + "\"0000ae02" + UUID + " 2 \"01202612250930000000000001ff\""));
    // The bytes written to the headset must equal the full frame that LongxinweiFrame builds for
    // the command byte 1.
    assertEquals(HexFormat.of().formatHex(new LongxinweiFrame((byte) 1).getFullFrame()), awaitPrinted("written (\\w+)").group(1));
    awaitPrinted("event BlePower 80");
    awaitPrinted("event BleRecordingStatus \\{\"status\":1,\"error\":1,\"fileID\":\"202612250930000000000001FF\"}");
  }

  @Test
  public void aScanStartedAgainRunsItsWholePeriod() throws Exception {
    calls.run(List.of("BLEModule.stopScan", "BLEModule.startScan", "BLEModule.stopScan"));
    // Idle times are chosen so that a stop timer left over from the earlier starts would fire
    // before the advertisement. The device is still expected to be reported, because only the
    // latest start should set when the scan stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    calls.run("BLEModule.startScan");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    calls.run("advertise \"12:34:56:78:9A:BE\" \"Second\" 2653 \"420755\" -60");
    awaitPrinted("event BleDeviceFound \\{\"id\":\"12:34:56:78:9A:BE\"");
  }

  @Test
  public void headsetAudioReachesBleAsr() throws Exception {
    calls.run(List.of("MyNativeModule.startBleAsr \"ble-token\" \"ble-key\"", "BLEModule.sendCommand \"StartBleLiveRecording\"",
        "bleaudio " + HEADSET + "\"0000ae03" + UUID + " \"examples/speech.wav\""));
    // The result text comes from the Aliyun test server, which reports 1.00 s of audio received on
    // the connection.
    awaitPrinted("event BleAsrResult .*connection \\d+: 1.00 s, level \\d+");
    calls.run(List.of("BLEModule.sendCommand \"StopBleLiveRecording\"", "MyNativeModule.stopBleAsr"));
    // After the stop commands the server must send a final result, with isFinal true.
    awaitPrinted("event BleAsrResult .*connection \\d+: \\d.\\d\\d s, level \\d+.*isFinal\\\\\":true");
  }
}
