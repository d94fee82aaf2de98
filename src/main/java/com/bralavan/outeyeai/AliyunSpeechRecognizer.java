/*
 * Streams 16 kHz PCM audio over a WebSocket to a speech transcription service and passes the
 * recognized text to a RecognitionListener. init opens the socket, and its onOpen callback sends a
 * StartTranscription command; audio is forwarded by sendAudioStream only after the server replies
 * TranscriptionStarted, which handleMessage records in canSendAudioData. Partial and
 * sentence-final results become onResult calls with isFinal false or true, while socket failures,
 * JSON errors and TaskFailed replies go to onError. stopTranscription sends StopTranscription,
 * then closes and drops the socket; release only closes it. The task ID is fixed when the object
 * is built, so every start and stop from one instance carries the same task_id.
 */
package com.bralavan.outeyeai;

import android.util.Log;

import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class AliyunSpeechRecognizer {
    private static final String TAG = "AliyunSpeechRecognizer";
    private WebSocket webSocket;
    private RecognitionListener listener;
    /**
     * These two flags are written from OkHttp's WebSocket thread and read on the caller's thread.
     * canSendAudioData is cleared only by init and set only by a TranscriptionStarted reply.
     */
    private Boolean websocketConnected = false;
    private Boolean canSendAudioData = false;

    private String appKey;
    
    // 生成唯一任务ID
    private String taskId = UUID.randomUUID().toString().replace("-", "");
    
    /**
     * Both methods are called from OkHttp's WebSocket thread, not the thread that called init.
     * onError can receive null when the exception behind it has no message.
     */
    public interface RecognitionListener {
        void onResult(String text, Boolean isFinal);
        void onError(String error);
    }

    /**
     * Returns before the connection exists, because the handshake and every reply arrive later
     * through the listener below. The token is appended to the query string as given.
     */
    public void init(String token,String appKey, RecognitionListener listener) {
        // websocketConnected is set only in onOpen and cleared in onClosed or onFailure, so this
        // skips init only while a socket is open.
        if(websocketConnected) {
            return;
        }

        this.listener = listener;
        
        Log.d(TAG, "Initializing with appKey: " + appKey);
        
        // 保存AppKey
        this.appKey = appKey;

        // Cleared before connecting, so audio for the new socket waits for that socket's own
        // TranscriptionStarted reply.
        canSendAudioData = false;

        // 创建OKHttp客户端
        OkHttpClient client = new OkHttpClient.Builder().build();
        
        // 创建WebSocket请求
        Request request = new Request.Builder()
            .url(System.getProperty("aliyun.nls.url", "wss://nls-gateway-cn-shanghai.aliyuncs.com/ws/v1") + "?token=" + token)
            .build();
        
        // 创建WebSocket连接
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "WebSocket connection opened");
                websocketConnected = true;
                // The start command is sent as soon as the handshake completes. Audio stays
                // blocked until the server confirms the task.
                startTranscription();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "Received WebSocket message: " + text);
                handleMessage(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket connection failed: " + t.getMessage(), t);
                websocketConnected = false;
                // t.getMessage() may be null, and that null is what reaches onError.
                notifyError(t.getMessage());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket closing, code: " + code + ", reason: " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // This, like onFailure, is what allows init to connect again after a close.
                websocketConnected = false;
                Log.d(TAG, "WebSocket closed, code: " + code + ", reason: " + reason);
            }
        });
    }

    /**
     * Builds {header:{message_id, task_id, namespace, name, appkey}, payload:{...}}. Each message
     * gets a fresh 32-hex-digit ID (a UUID without dashes), while task_id stays the instance's.
     * The declared pcm format and 16000 rate must match the bytes later given to sendAudioStream.
     */
    private void startTranscription() {
        try {
            Log.d(TAG, "Starting transcription with taskId: " + taskId);
            
            // 构建开始消息
            JSONObject header = new JSONObject();
            header.put("message_id", UUID.randomUUID().toString().replace("-", ""));
            header.put("task_id", taskId);
            header.put("namespace", "SpeechTranscriber");
            header.put("name", "StartTranscription");
            header.put("appkey", appKey);

            JSONObject payload = new JSONObject();
            payload.put("format", "pcm");
            payload.put("sample_rate", 16000);
            payload.put("enable_intermediate_result", true);
            payload.put("enable_punctuation_prediction", true);

            JSONObject message = new JSONObject();
            message.put("header", header);
            message.put("payload", payload);

            // 发送开始消息
            webSocket.send(message.toString());
            Log.d(TAG, "Sent start transcription message: " + message.toString());
        } catch (Exception e) {
            Log.e(TAG, "Start transcription failed", e);
            notifyError(e.getMessage());
        }
    }

    private void handleMessage(String message) {
        try {
            Log.d(TAG, "Processing message: " + message);
            JSONObject json = new JSONObject(message);
            json.getJSONObject("header").getString("task_id");
            String messageType = json.getJSONObject("header").getString("name");

            // This return comes before the TranscriptionStarted branch, so with a null listener
            // audio sending also stays disabled.
            if (listener == null) return;

            // Dispatch is on header.name. Names other than the four handled here are ignored.
            if ("TranscriptionResultChanged".equals(messageType)) {
                // 中间结果
                String result = json.getJSONObject("payload").getString("result");
               
                // 中间结果也回调，可以选择不播放或特殊处理
                listener.onResult(result, false);
            } else if ("SentenceEnd".equals(messageType)) {
                // 最终结果
                String result = json.getJSONObject("payload").getString("result");
               
               listener.onResult(result, true);
                
            } else if ("TranscriptionStarted".equals(messageType)) {
                // Audio is accepted only from this point. Chunks passed to sendAudioStream earlier
                // are dropped with a warning, not buffered.
                canSendAudioData = true;
            } else if ("TaskFailed".equals(messageType)) {
                // optString gives an empty string when status_text is missing, so onError still
                // fires.
                notifyError(json.getJSONObject("header").optString("status_text"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Message handling failed", e);
            // Malformed JSON, missing fields and exceptions thrown by the listener's own onResult
            // all end up here and are reported through onError.
            notifyError(e.getMessage());
        }
    }

    private void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Each chunk goes out as one binary frame. Null or empty chunks, and any chunk sent before
     * TranscriptionStarted or after stopTranscription cleared the socket, are logged and dropped.
     */
    public void sendAudioStream(byte[] audioData) {
        if (webSocket != null && audioData != null && audioData.length > 0 && canSendAudioData) {
            webSocket.send(ByteString.of(audioData));
        } else {
            Log.w(TAG, "Attempted to send invalid audio stream");
        }
    }

    /**
     * Sends no StopTranscription and keeps the socket reference. websocketConnected clears only
     * when onClosed arrives, so an init made right after this can still return early.
     */
    public void release() {
        Log.d(TAG, "Releasing resources");
        if (webSocket != null) {
            webSocket.close(1000, "Normal closure");
        }
    }

    /**
     * The stop command carries a header only. OkHttp sends queued messages before the close frame,
     * so the server gets StopTranscription ahead of the close.
     */
    public void stopTranscription() {
        try {

            if (webSocket == null) {
                return;
            }

            // 发送停止消息
            JSONObject header = new JSONObject();
            header.put("message_id", UUID.randomUUID().toString().replace("-", ""));
            header.put("task_id", taskId);
            header.put("namespace", "SpeechTranscriber");
            header.put("name", "StopTranscription");
            header.put("appkey", appKey);

            JSONObject message = new JSONObject();
            message.put("header", header);

            // 发送停止消息
            webSocket.send(message.toString());
            Log.d(TAG, "Sent stop transcription message");

            // 关闭WebSocket连接
            if (webSocket != null) {
                // close returns false when the socket is already closing, closed or failed.
                boolean closed = webSocket.close(1000, "Client closing connection");
                if (closed) {
                    Log.d(TAG, "WebSocket close initiated successfully");
                } else {
                    Log.e(TAG, "WebSocket close initiation failed");
                }
                // With the field null, later sendAudioStream calls drop their audio and a second
                // stopTranscription returns at once, until init builds a new socket.
                webSocket = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Stop transcription failed", e);
            notifyError(e.getMessage());
        }
    }
}
