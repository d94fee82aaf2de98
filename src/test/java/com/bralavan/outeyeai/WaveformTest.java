package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import com.bralavan.outeyeai.servers.LocalServer;

import org.junit.Test;

import java.util.List;

public class WaveformTest extends Booted {
  @Test
  public void waveformHasALevelEvery250msForFilesAndUrlsUntilTheCacheIsCleared() throws Exception {
    LocalServer.start();
    new Calls(modules).run(List.of("WaveformModule.getWaveform \"examples/speech.wav\"",
        "WaveformModule.getWaveform \"http://localhost:8790/files/speech.wav\"", "WaveformModule.clearCache"));
    String local = awaitPrinted("getWaveform resolve \"(\\[[\\d,]+])\"").group(1);
    assertEquals(8, local.split(",").length);
    awaitPrinted("speech.wav\"\npromise getWaveform resolve \"" + local.replace("[", "\\[") + "\"(.|\n)*promise clearCache resolve 2");
  }
}
