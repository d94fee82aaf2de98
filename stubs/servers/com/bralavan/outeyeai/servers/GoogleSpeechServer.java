// Stand-in for Google Cloud Speech (v1 StreamingRecognize over gRPC with TLS), on localhost with a
// certificate made by keytool at start; the JVM's trust store is pointed at it.
package com.bralavan.outeyeai.servers;

import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;

import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;

/**
 * Each call needs an authorization header (else UNAUTHENTICATED); the caller printed is the JWT's
 * issuer. After the streaming config, each second of 16 kHz 16-bit audio gives a result telling the
 * audio's length and level (final every two seconds, and for the rest when the client closes).
 */
public class GoogleSpeechServer {
  private static final AtomicInteger calls = new AtomicInteger();
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static io.grpc.Server server;

  /** Starts once and points the code at it (system property google.speech.endpoint). */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    File store = new File("target/google-speech-tls.p12");
    store.delete();
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

    MethodDescriptor<StreamingRecognizeRequest, StreamingRecognizeResponse> method =
        MethodDescriptor.<StreamingRecognizeRequest, StreamingRecognizeResponse>newBuilder()
            .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
            .setFullMethodName("google.cloud.speech.v1.Speech/StreamingRecognize")
            .setRequestMarshaller(ProtoUtils.marshaller(StreamingRecognizeRequest.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(StreamingRecognizeResponse.getDefaultInstance())).build();
    ServerServiceDefinition speech = ServerServiceDefinition.builder("google.cloud.speech.v1.Speech")
        .addMethod(method, ServerCalls.asyncBidiStreamingCall(Recognition::new)).build();
    server = NettyServerBuilder.forPort(0, TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
        .addService(ServerInterceptors.intercept(speech, new Authorization())).build().start();
    System.setProperty("google.speech.endpoint", "localhost:" + server.getPort());
  }

  private static class Authorization implements ServerInterceptor {
    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
      String authorization = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER));
      // Any Bearer value is accepted in this stub; Google Cloud checks the token's signature,
      // expiry and scope and rejects it otherwise.
      if (authorization == null || !authorization.startsWith("Bearer ")) {
        System.out.println("google: refused a call without authorization");
        call.close(Status.UNAUTHENTICATED, new Metadata());
        return new ServerCall.Listener<>() {};
      }
      String[] jwt = authorization.substring(7).split("\\.");
      String caller = jwt.length == 3 ? new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8) : "token";
      System.out.println("google: call " + (calls.get() + 1) + " authorized by " + caller.replaceAll(".*\"iss\":\"([^\"]*)\".*", "$1"));
      return next.startCall(call, headers);
    }
  }

  private static class Recognition implements StreamObserver<StreamingRecognizeRequest> {
    private final StreamObserver<StreamingRecognizeResponse> responses;
    private final int number = calls.incrementAndGet();
    private long bytes;
    private long sentenceStart;
    private double squares;

    Recognition(StreamObserver<StreamingRecognizeResponse> responses) {
      this.responses = responses;
    }

    @Override
    public void onNext(StreamingRecognizeRequest request) {
      // Audio sent before the streaming config is still counted here, whereas Google answers
      // INVALID_ARGUMENT when the first request lacks streaming_config; the config's sample rate
      // is only printed, and length is always timed at 16 kHz.
      if (request.hasStreamingConfig()) {
        System.out.println("google: call " + number + " config language=" + request.getStreamingConfig().getConfig().getLanguageCode()
            + " rate=" + request.getStreamingConfig().getConfig().getSampleRateHertz());
        return;
      }
      byte[] pcm = request.getAudioContent().toByteArray();
      for (int i = 0; i + 1 < pcm.length; i += 2) {
        double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
        squares += sample * sample;
        bytes += 2;
        // Non-final results are sent whether or not the config sets interim_results, which Google
        // needs before it sends any interim result.
        if (bytes % 32000 == 0) result(bytes - sentenceStart >= 64000);
      }
    }

    private void result(boolean isFinal) {
      long samples = (bytes - sentenceStart) / 2;
      String transcript = String.format("call %d: %.2f s of audio, level %d", number, samples / 16000.0, Math.round(Math.sqrt(squares / samples)));
      responses.onNext(StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
          .setIsFinal(isFinal).addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(transcript))).build());
      if (isFinal) {
        sentenceStart = bytes;
        squares = 0;
      }
    }

    @Override
    public void onError(Throwable t) {
      System.out.println("google: call " + number + " ended by the client after " + bytes + " bytes");
    }

    @Override
    public void onCompleted() {
      if (bytes > sentenceStart) result(true);
      responses.onCompleted();
    }
  }
}
