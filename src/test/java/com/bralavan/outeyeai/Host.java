package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * The host's side of a run: feeds the Android shadows what a device would give. Lines:
 * "grant PERMISSION…" — the user allows them;
 * "audio FILE.wav" — the microphone (AudioRecord) plays the WAV's PCM in a loop, in real time.
 */
public class Host {
  public static void run(String command, List<JsonNode> args) throws Exception {
    switch (command) {
      case "grant":
        for (JsonNode permission : args) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.asText());
        break;
      case "audio":
        microphone(Files.readAllBytes(Path.of(args.get(0).asText())));
        break;
      default:
        throw new IllegalArgumentException("Unknown host line " + command);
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
