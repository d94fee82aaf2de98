package com.bralavan.outeyeai;

import com.bralavan.outeyeai.servers.LocalServer;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Free speak and the AI stream against the local stand-in server; each with the error the code reports. */
public class NetworkTest extends Booted {
  private Calls calls;

  @Before
  public void server() throws Exception {
    LocalServer.start();
    calls = new Calls(modules);
  }

  @Test
  public void freeSpeakSendsTheMicrophoneAndReportsResults() throws Exception {
    calls.run(List.of("grant \"android.permission.RECORD_AUDIO\"", "audio \"examples/speech.wav\"", "MyNativeModule.startRecording 2",
        "MyNativeModule.startFreeSpeak \"ws://localhost:8790/freespeak?lang=en\""));
    awaitPrinted("event FreeSpeakConnected");
    awaitPrinted("event FreeSpeakResult .*2 s of speech, level 15\\d\\d\\\\\",\\\\\"isFinal\\\\\":true,\\\\\"lang\\\\\":\\\\\"en");
    calls.run(List.of("MyNativeModule.stopFreeSpeak", "MyNativeModule.stopRecording false"));
    awaitPrinted("event FreeSpeakDisconnected");
    calls.run("MyNativeModule.startFreeSpeak \"ws://localhost:8790/nothing\"");
    awaitPrinted("event FreeSpeakError \".*HTTP 101");
  }

  @Test
  public void aiStreamEmitsEachServerEventOrAnError() throws Exception {
    calls.run("MyNativeModule.startAiStream \"http://localhost:8790/ai\" \"token\" {\"content\": \"two words\"}");
    awaitPrinted("event onAiStream .*delta.*two(.|\n)*delta.*words(.|\n)*done.*words\\\\\\\\\\\\\":2");
    calls.run("MyNativeModule.startAiStream \"http://localhost:8790/ai\" \"\" {}");
    awaitPrinted("event onAiStreamError");
  }
}
