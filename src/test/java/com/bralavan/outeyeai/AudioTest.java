/*
 * Drives MyNativeModule through Calls and checks the printed events, callbacks and host output.
 * Each test starts with the microphone and Bluetooth permissions granted and a WAV file as the
 * audio input.
 */
package com.bralavan.outeyeai;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.bralavan.outeyeai.servers.LocalServer;

import java.util.List;

/** Recording with pause and resume, the hands-free headset and SCO, music, Wi-Fi. */
public class AudioTest extends Booted {
  private Calls calls;

  @Before
  public void microphone() throws Exception {
    calls = new Calls(modules);
    calls.run(List.of("grant \"android.permission.RECORD_AUDIO\" \"android.permission.BLUETOOTH_CONNECT\"", "audio \"examples/speech.wav\""));
  }

  @Test
  public void pausedRecordingResumesIntoOneWav() throws Exception {
    long start = System.currentTimeMillis();
    calls.run(List.of("MyNativeModule.startRecording 2", "wait 1000", "MyNativeModule.pauseRecording", "wait 2000",
        "MyNativeModule.startRecording 3", "wait 1000", "MyNativeModule.stopRecording true"));
    String wav = awaitPrinted("event AsrFilePath \"(.*)\"").group(1);
    // Elapsed wall time minus the 2 s pause; the WAV must be longer than the two 1 s recording
    // parts but shorter than this.
    double notPaused = (System.currentTimeMillis() - start) / 1000.0 - 2;
    // Needs ffprobe on the PATH; it prints the file's duration in seconds as a bare number.
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", wav).start();
    double duration = Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    assertTrue("both parts, without the pause: " + duration, duration > 2 && duration < notPaused);
    // The pattern matches a metering value of 200 to 999, or any four-digit value.
    awaitPrinted("metering\\\\\":([2-9]\\d\\d|\\d{4})"); // 16-bit samples: above what any byte can reach
  }

  @Test
  public void headsetRecordingWaitsForTheScoLink() throws Exception {
    calls.run(List.of("headset \"00:11:22:33:44:66\" \"Hands-free\"", "MyNativeModule.getConnectedBluetoothDeviceName",
        "MyNativeModule.startRecording 1", "route", "sco \"connected\"", "MyNativeModule.stopRecording false"));
    awaitPrinted("callback getConnectedBluetoothDeviceName \\[\"Hands-free\"]");
    // The expected order shows routing reports audio mode 2, speaker off and SCO on, and
    // StartRecording is printed only after the SCO link reports connected.
    awaitPrinted("> MyNativeModule.startRecording 1\n> route\naudio mode 2, speaker false, sco true\n> sco(.|\n)*event StartRecording");
  }

  @Test
  public void musicEndsWithPlayTtsEnd() throws Exception {
    // Serves the file named in the playMusic URL from localhost port 8790.
    LocalServer.start();
    calls.run("MyNativeModule.playMusic \"http://localhost:8790/files/speech.wav\"");
    awaitPrinted("event PlayTTSEnd");
  }

  @Test
  public void wifiConnectsOnlyWhenTheNetworkIsFound() throws Exception {
    calls.run(List.of("wifi true", "MyNativeModule.connectToWifi \"AP\" \"secret\"", "MyNativeModule.disconnectFromWifi",
        "wifi false", "MyNativeModule.connectToWifi \"AP\" \"secret\""));
    // The first connect answers true while the network is present; after "wifi false" the same
    // connect answers false.
    awaitPrinted("callback connectToWifi \\[true]\n(.|\n)*callback disconnectFromWifi \\[true]\n(.|\n)*callback connectToWifi \\[false]");
  }
}
