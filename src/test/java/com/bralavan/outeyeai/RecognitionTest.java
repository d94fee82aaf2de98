package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bralavan.outeyeai.servers.AliyunServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Recording from the microphone, its recognition by the (stand-in) Aliyun gateway, and its WAV. */
public class RecognitionTest extends Booted {
  private MyNativeModule module;

  @Before
  public void microphone() throws Exception {
    AliyunServer.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Host.microphone(Files.readAllBytes(Path.of("examples/speech.wav")));
    module = module(MyNativeModule.class);
  }

  @Test
  public void aliyunTranscribesTheRecordedAudio() {
    module.initNui();
    module.startRecording(2);
    module.startTranscription(true, "app-key", "token-a", 0);
    awaitPrinted("aliyun: connection \\d+ StartTranscription token=token-a appkey=app-key");
    awaitPrinted("event AsrResult .*connection \\d+: 2.00 s, level \\d+\\\\\",\\\\\"isFinal\\\\\":true");
    module.stopRecording(false);
  }

  @Test
  public void aliyunTaskFailureReachesJavaScript() {
    module.startBleAsr("ble-token", "");
    awaitPrinted("event BleAsrError \"APPKEY_NOT_EXIST");
  }

  @Test
  public void stereoSendsEachChannelOnItsOwnConnection() {
    module.startStereoRecording("left-token", "left-key", "right-token", "right-key");
    String left = awaitPrinted("aliyun: connection (\\d+) StartTranscription token=left-token appkey=left-key").group(1);
    String right = awaitPrinted("aliyun: connection (\\d+) StartTranscription token=right-token appkey=right-key").group(1);
    assertNotEquals(left, right);
    awaitPrinted("StereoAsrResult .*isLeft\\\\\":false.*connection " + right + ": 1.00 s");
    module.stopStereoRecording();
  }

  @Test
  public void recordingKeepsItsNotificationUntilStopped() throws Exception {
    module.startRecording(2);
    awaitPrinted("event RecordingStatus");
    Host.run("notifications", List.of());
    module.stopRecording(false);
    Calls.waitFor(100);
    Host.run("notifications", List.of());
    awaitPrinted("notifications shown: 1\nnotification .*\n(.|\n)*notifications shown: 0");
  }

  @Test
  public void stoppedRecordingIsA16kMonoWav() throws Exception {
    module.startRecording(2);
    awaitPrinted("event RecordingStatus .*\"duration\\\\\":1\\d\\d\\d");
    module.stopRecording(true);
    String wav = awaitPrinted("event AsrFilePath \"(.*)\"").group(1);
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate,channels",
        "-of", "csv=p=0", wav).start();
    assertEquals("16000,1", new String(probe.getInputStream().readAllBytes()).trim());
  }

  @Test
  public void decryptGivesPlainTextOrNull() {
    List<Object> answers = new ArrayList<>();
    module.decrypt("23k/Z9Xqrp9maTYI5qXU5Mg3vkrjblylEMrmfeVpl6Y=", args -> answers.add(args[0]));
    module.decrypt("not encrypted", args -> answers.add(args[0]));
    assertEquals("plain text from the test", answers.get(0));
    assertNull(answers.get(1));
  }
}
