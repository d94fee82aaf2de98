// Stand-in for the Aliyun real-time speech transcription gateway (NLS WebSocket), on localhost.
package com.bralavan.outeyeai.servers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each connection needs a token; StartTranscription is answered with TranscriptionStarted, then the
 * 16 kHz 16-bit PCM it receives is "recognised": every second of audio gives a
 * TranscriptionResultChanged, every two seconds (and the rest at StopTranscription) a SentenceEnd.
 * The text tells the sentence's number, length and loudness (RMS), so it follows the audio.
 */
public class AliyunServer extends Dispatcher {
  private static final int BYTES_PER_SECOND = 32000;
  private final MockWebServer server = new MockWebServer();
  private final AtomicInteger connections = new AtomicInteger();

  /** Starts the server and points the code's gateway URL (system property aliyun.nls.url) at it. */
  public static AliyunServer start() throws IOException {
    AliyunServer aliyun = new AliyunServer();
    aliyun.server.setDispatcher(aliyun);
    aliyun.server.start();
    System.setProperty("aliyun.nls.url", "ws://localhost:" + aliyun.server.getPort() + "/ws/v1");
    return aliyun;
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String token = request.getRequestUrl().queryParameter("token");
    // Any token other than empty or "null" is accepted in this stub, whereas the Aliyun gateway
    // refuses tokens it did not issue or that have expired.
    if (token == null || token.isEmpty() || token.equals("null")) {
      System.out.println("aliyun: refused a connection without token");
      return new MockResponse().setResponseCode(403);
    }
    return new MockResponse().withWebSocketUpgrade(new Session(connections.incrementAndGet(), token));
  }

  private static class Session extends WebSocketListener {
    private final int number;
    private final String token;
    private String taskId;
    private long bytes;
    private long sentenceStart;
    private double sentenceSquares;
    private int sentences;

    Session(int number, String token) {
      this.number = number;
      this.token = token;
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
      try {
        answer(socket, text);
      } catch (JSONException e) {
        System.out.println("aliyun: connection " + number + " bad message " + text);
      }
    }

    private void answer(WebSocket socket, String text) throws JSONException {
      // Only the header's task_id and name are read, so the start request's sample_rate and format
      // are ignored and audio is always timed as 16 kHz 16-bit PCM.
      JSONObject header = new JSONObject(text).getJSONObject("header");
      taskId = header.getString("task_id");
      String name = header.getString("name");
      System.out.println("aliyun: connection " + number + " " + name + " token=" + token
          + (header.has("appkey") ? " appkey=" + header.getString("appkey") : ""));
      if (name.equals("StartTranscription") && header.optString("appkey").isEmpty()) {
        socket.send(new JSONObject().put("header", new JSONObject().put("task_id", taskId).put("name", "TaskFailed")
            .put("status_text", "APPKEY_NOT_EXIST: the request has no appkey")).toString());
      } else if (name.equals("StartTranscription")) {
        send(socket, "TranscriptionStarted", null);
      } else if (name.equals("StopTranscription")) {
        if (bytes > sentenceStart) sentenceEnd(socket);
        send(socket, "TranscriptionCompleted", null);
        socket.close(1000, "completed");
      }
    }

    @Override
    public void onMessage(WebSocket socket, ByteString audio) {
      byte[] pcm = audio.toByteArray();
      for (int i = 0; i + 1 < pcm.length; i += 2) {
        double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
        sentenceSquares += sample * sample;
        bytes += 2;
        if (bytes % BYTES_PER_SECOND == 0) {
          if ((bytes - sentenceStart) >= 2 * BYTES_PER_SECOND) sentenceEnd(socket);
          else send(socket, "TranscriptionResultChanged", sentence());
        }
      }
    }

    private void sentenceEnd(WebSocket socket) {
      send(socket, "SentenceEnd", sentence());
      sentences++;
      sentenceStart = bytes;
      sentenceSquares = 0;
    }

    private String sentence() {
      long samples = (bytes - sentenceStart) / 2;
      return String.format("sentence %d of connection %d: %.2f s, level %d", sentences + 1, number,
          samples / 16000.0, Math.round(Math.sqrt(sentenceSquares / samples)));
    }

    private void send(WebSocket socket, String name, String result) {
      try {
        JSONObject message = new JSONObject();
        // Replies carry only task_id and name in the header and at most a result in the payload,
        // while Aliyun also sends status, message_id and namespace, plus sentence index and times.
        message.put("header", new JSONObject().put("task_id", taskId).put("name", name));
        message.put("payload", result == null ? new JSONObject() : new JSONObject().put("result", result));
        socket.send(message.toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
      System.out.println("aliyun: connection " + number + " dropped after " + bytes + " bytes");
    }
  }
}
