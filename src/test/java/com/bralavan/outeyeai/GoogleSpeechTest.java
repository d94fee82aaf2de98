package com.bralavan.outeyeai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bralavan.outeyeai.servers.GoogleSpeechServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** Google streaming recognition of the microphone, through gRPC over TLS to the local stand-in. */
public class GoogleSpeechTest extends Booted {
  @Test
  public void googleTranscribesTheRecordedAudio() throws Exception {
    GoogleSpeechServer.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Host.microphone(Files.readAllBytes(Path.of("examples/speech.wav")));
    String key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
    String account = new JSONObject().put("type", "service_account").put("client_email", "test@local").put("client_id", "1")
        .put("private_key_id", "k").put("private_key", "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n")
        .put("token_uri", "http://localhost:8790/token").toString();
    MyNativeModule module = module(MyNativeModule.class);
    module.createSpeechClient("en-US", account);
    module.startRecording(2);
    awaitPrinted("google: call \\d+ authorized by test@local");
    awaitPrinted("event AsrResult .*2.00 s of audio, level \\d+\\\\\",\\\\\"isFinal\\\\\":true");
    module.stopSpeechClient();
    module.stopRecording(false);
  }
}
