package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import com.bralavan.outeyeai.servers.LocalServer;

import com.facebook.react.bridge.Promise;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class WaveformTest extends Booted {
  @Test
  public void waveformHasALevelEvery250msForFilesAndUrlsUntilTheCacheIsCleared() throws Exception {
    LocalServer.start();
    new Calls(modules).run(List.of("WaveformModule.getWaveform \"examples/speech.wav\"",
        "WaveformModule.getWaveform \"http://localhost:8790/files/speech.wav\"", "WaveformModule.clearCache"));
    String local = awaitPrinted("getWaveform resolve \"(\\[[\\d,]+])\"").group(1);
    // At one level per 250 ms, 8 levels stand for about 2 s of audio.
    assertEquals(8, local.split(",").length);
    // The bracket is escaped because the list goes into a regex, and the URL request must resolve
    // to the same list as the file.
    awaitPrinted("speech.wav\"\npromise getWaveform resolve \"" + local.replace("[", "\\[") + "\"(.|\n)*promise clearCache resolve 2");
    Path spaced = Files.copy(Path.of("examples/speech.wav"), Files.createTempDirectory("waves").resolve("my speech.wav"));
    new Calls(modules).run("WaveformModule.getWaveform \"" + spaced.toUri() + "\"");
    awaitPrinted("my%20speech.wav\"\npromise getWaveform resolve \"" + local.replace("[", "\\[") + "\"");
  }

  @Test
  public void aSecondRequestWhileTheFirstRunsIsRejected() {
    // It prints each outcome so that awaitPrinted can match it, and the Throwable overloads fall
    // back to the two-argument reject.
    Promise promise = new Promise() {
      public void resolve(Object value) {
        System.out.println("waveform resolve");
      }

      public void reject(String code, String message) {
        System.out.println("waveform " + code);
      }

      public void reject(String code, Throwable throwable) {
        reject(code, "");
      }

      public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
      }
    };
    module(WaveformModule.class).getWaveform("examples/speech.wav", promise);
    module(WaveformModule.class).getWaveform("examples/speech.wav", promise);
    awaitPrinted("waveform WAVEFORM_RUNNING\n(.|\n)*waveform resolve");
  }
}
