// Stand-in for the app's own web services on localhost:8790 (calls files name this address):
// the free-speak recognition WebSocket, the AI SSE stream and plain HTTP files.
package com.bralavan.outeyeai.servers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes: "/freespeak?lang=L" — WebSocket taking 16 kHz 16-bit PCM and answering {text, final, lang}
 * each second of audio (final every two), the text telling the audio's length and level;
 * POST "/ai" — needs "Authorization: Bearer TOKEN" (else 401) and streams one SSE "delta" event per
 * word of the posted JSON's strings, then "done" with the word count; GET "/files/NAME" — examples/NAME.
 */
public class LocalServer extends Dispatcher {
  public static final int PORT = 8790;
  private static MockWebServer server;

  public static synchronized void start() throws IOException {
    if (server != null) return;
    server = new MockWebServer();
    server.setDispatcher(new LocalServer());
    server.start(PORT);
  }

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    String path = request.getRequestUrl().encodedPath();
    if (path.equals("/freespeak")) {
      return new MockResponse().withWebSocketUpgrade(new FreeSpeak(request.getRequestUrl().queryParameter("lang")));
    }
    if (path.equals("/ai") && request.getMethod().equals("POST")) return aiStream(request);
    Path file = Path.of("examples", path.replaceFirst("^/files/", ""));
    if (path.startsWith("/files/") && Files.isRegularFile(file)) {
      try {
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file)));
      } catch (IOException e) {
        return new MockResponse().setResponseCode(500);
      }
    }
    return new MockResponse().setResponseCode(404);
  }

  private static MockResponse aiStream(RecordedRequest request) {
    String authorization = request.getHeader("Authorization");
    if (authorization == null || authorization.trim().equals("Bearer")) return new MockResponse().setResponseCode(401);
    List<String> words = new ArrayList<>();
    StringBuilder events = new StringBuilder();
    try {
      collectWords(new JSONObject(request.getBody().readUtf8()), words);
      for (String word : words) events.append("event: delta\ndata: ").append(new JSONObject().put("text", word)).append("\n\n");
      events.append("event: done\ndata: ").append(new JSONObject().put("words", words.size())).append("\n\n");
    } catch (JSONException e) {
      return new MockResponse().setResponseCode(400);
    }
    return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.toString());
  }

  private static void collectWords(Object value, List<String> words) throws JSONException {
    if (value instanceof JSONObject) {
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) collectWords(((JSONObject) value).get(keys.next()), words);
    } else if (value instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) value).length(); i++) collectWords(((JSONArray) value).get(i), words);
    } else if (value instanceof String) {
      for (String word : ((String) value).split("\\s+")) if (!word.isEmpty()) words.add(word);
    }
  }

  private static class FreeSpeak extends WebSocketListener {
    private final String lang;
    private long bytes;
    private double squares;

    FreeSpeak(String lang) {
      this.lang = lang == null ? "" : lang;
    }

    @Override
    public void onMessage(WebSocket socket, ByteString audio) {
      byte[] pcm = audio.toByteArray();
      for (int i = 0; i + 1 < pcm.length; i += 2) {
        double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
        squares += sample * sample;
        bytes += 2;
        if (bytes % 32000 == 0) {
          String text = String.format("%d s of speech, level %d", bytes / 32000, Math.round(Math.sqrt(squares / (bytes / 2))));
          try {
            socket.send(new JSONObject().put("text", text).put("final", bytes % 64000 == 0).put("lang", lang).toString());
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
      socket.close(1000, null);
    }
  }
}
