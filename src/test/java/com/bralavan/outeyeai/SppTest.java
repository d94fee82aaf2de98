/*
 * Drives MyNativeModule's socket calls in Calls scripts against a paired headset that the host's
 * spp command sets up, and reads the module's events from printed output. One test connects by
 * address, lists the headset's files, downloads an Opus recording and a text file with a Chinese
 * name, then expects an error after disconnecting; the other connects by the headset's name.
 */
package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** SPP file transfer with a paired headset whose server the host plays on Robolectric's RFCOMM socket. */
public class SppTest extends Booted {
  @Test
  public void downloadedOpusRecordingDecodesToTheHeadsetsAudio() throws Exception {
    Calls calls = new Calls(modules);
    Path notes = Files.writeString(Files.createTempDirectory("spp").resolve("笔记.txt"), "会议记录");
    calls.run(List.of("grant \"android.permission.BLUETOOTH_CONNECT\"",
        "spp \"00:11:22:33:44:55\" \"Headset\" \"examples/speech.wav\" \"" + notes + "\"",
        "MyNativeModule.socketInit \"00:11:22:33:44:55\"", "MyNativeModule.socketConnect"));
    awaitPrinted("event SocketConnect \"\"");
    calls.run("MyNativeModule.socketGetList");
    awaitPrinted("event SocketGetList \"speech.opus");
    calls.run("MyNativeModule.socketDownloadFile \"speech.opus\"");
    byte[] pcm = Files.readAllBytes(Path.of(awaitPrinted("event SocketDownloadFile \"(.*)\"").group(1)));
    byte[] wav = Files.readAllBytes(Path.of("examples/speech.wav"));
    // The download is read as bare 16-bit PCM, so it must be exactly the WAV's size minus its
    // 44-byte header.
    assertEquals(wav.length - 44, pcm.length);
    // Opus is lossy, so only loudness is compared: the two RMS levels must agree within a tenth of
    // the WAV's.
    assertEquals(rms(wav, 44), rms(pcm, 0), rms(wav, 44) / 10);
    calls.run("MyNativeModule.socketDownloadFile \"笔记.txt\"");
    assertEquals("会议记录", Files.readString(Path.of(awaitPrinted("event SocketDownloadFile \"(.*笔记.txt)\"").group(1))));
    calls.run(List.of("MyNativeModule.socketDisconnect", "MyNativeModule.socketGetList"));
    awaitPrinted("event SocketError \"Not connected to server\"");
  }

  @Test
  public void initWithANameInsteadOfAnAddressUsesThePairedHeadset() throws Exception {
    new Calls(modules).run(List.of("grant \"android.permission.BLUETOOTH_CONNECT\"", "spp \"00:11:22:33:44:55\" \"Headset\"",
        "MyNativeModule.socketInit \"Headset\"", "MyNativeModule.socketConnect"));
    awaitPrinted("event SocketConnected \"\\{\\\\\"id\\\\\":\\\\\"00:11:22:33:44:55");
  }

  /**
   * Reads little-endian signed 16-bit samples from offset from; for example, the bytes 0x34, 0x12
   * give 0x1234 = 4660, which adds 4660² to the sum.
   */
  private static double rms(byte[] pcm, int from) {
    double sum = 0;
    for (int i = from; i + 1 < pcm.length; i += 2) sum += Math.pow((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8), 2);
    return Math.sqrt(sum / ((pcm.length - from) / 2));
  }
}
