package com.bralavan.outeyeai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class FFmpegModuleTest extends Booted {
  @Test
  public void convertsToMp3AndRejectsAMissingInput() throws Exception {
    new Calls(modules).run(List.of("FFmpegModule.convertToMp3 \"examples/speech.wav\" \"target/test.mp3\"",
        "FFmpegModule.convertToMp3 \"examples/missing.wav\" \"target/missing.mp3\""));
    awaitPrinted("promise convertToMp3 resolve \"target/test.mp3\"");
    awaitPrinted("promise convertToMp3 reject FFMPEG_FAILED");
    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", "target/test.mp3").start();
    assertEquals("mp3", new String(probe.getInputStream().readAllBytes()).trim());
  }
}
