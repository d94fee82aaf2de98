/*
 * Streams audio to a speech recognition server over one OkHttp WebSocket and reports connection
 * changes and parsed results through SpeechRecognitionCallback. connect closes any current socket,
 * stores the new callback and opens a socket whose listener ignores events unless its captured
 * callback is still the current one. The listener sets isConnected when the socket opens and
 * clears it on failure or close. sendAudioData sends only while it is set, so audio passed before
 * onConnected is dropped, not queued. Callbacks run on OkHttp's listener threads.
 */
package com.bralavan.outeyeai;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Wraps one WebSocket: audio goes out as binary frames and results come back as JSON text frames.
 * A new connect closes and replaces the socket and callback; the old socket's events then go nowhere.
 */
public class RealtimeSpeechRecognizer {
    private WebSocket webSocket;
    private SpeechRecognitionCallback callback;
    private boolean isConnected = false;
    private OkHttpClient client;

    public interface SpeechRecognitionCallback {
        void onConnected();
        void onDisconnected();
        void onRecognitionResult(String text, boolean isFinal, String lang);
        void onError(Exception e);
    }

    public RealtimeSpeechRecognizer() {
        // A read timeout of zero means no timeout, so a socket that stays silent between results
        // is not dropped by the client.
        client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    public void connect(String url, SpeechRecognitionCallback callback) {
        // Closing first keeps at most one socket per instance; events from the old one are then
        // filtered out by the callback check in each listener method.
        close();
        this.callback = callback;

        Request request = new Request.Builder()
                .url(url)
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (callback != RealtimeSpeechRecognizer.this.callback) return;
                isConnected = true;
                if (callback != null) {
                    callback.onConnected();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (callback != RealtimeSpeechRecognizer.this.callback) return;
                try {
                    // A frame that is not a JSON object makes the constructor throw and is
                    // reported through onError. Missing keys fall back to an empty string or
                    // false, so a result with no "final" key counts as interim.
                    JSONObject result = new JSONObject(text);

                    String recognizedText = result.optString("text");
                    boolean isFinal = result.optBoolean("final");
                    String lang = result.optString("lang");

                    if (callback != null) {
                        callback.onRecognitionResult(recognizedText, isFinal, lang);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (callback != RealtimeSpeechRecognizer.this.callback) return;
                isConnected = false;
                if (callback != null) {
                    // Transport failures reach onError with their cause.
                    callback.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                }
                // Clears the field so later sendAudioData calls do nothing; a fresh connect is
                // needed to resume sending.
                close();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (callback != RealtimeSpeechRecognizer.this.callback) return;
                isConnected = false;
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        });
    }

    public void sendAudioData(byte[] audioData) {
        if (webSocket != null && isConnected) {
            // Each call becomes one binary frame carrying the bytes as given, with no header
            // added.
            webSocket.send(ByteString.of(audioData));
        }
    }

    public void close() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code. The field is cleared at once, while
            // isConnected changes only when the listener's onClosed or onFailure runs.
            webSocket.close(1000, "Client closed");
            webSocket = null;
        }
    }
}
