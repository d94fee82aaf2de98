/*
 * Streams microphone PCM to a WebSocket server as Opus frames and turns the server's JSON and
 * binary messages into VoiceAgentCallback events. connect opens the socket with a bearer token,
 * and onOpen sends a hello message. The server's hello reply sets helloAcked; that pushes PCM
 * cached before the reply into the Opus encoder, sends a listen start message and starts draining
 * encoded frames. The encoder callback feeds a bounded Opus queue, which is sent on the single
 * scheduler thread; that thread also runs reconnect backoff, the connection timeout and the
 * inactivity timeout. Per-dialog text is gathered in dialogMap until a tts stop or chat finish
 * message reports it.
 */
package com.bralavan.outeyeai;

import android.util.Log;

import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;
import com.jieli.jl_audio_decode.opus.model.OpusOption;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class VoiceAgent {

    private static final String TAG = "VoiceAgent";

    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a quiet socket is not dropped by the
     * client; idle sockets are instead closed by the activity timeout.
     */
    private final OkHttpClient client =
            new OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();

    /**
     * One thread runs reconnect attempts, both timeout checks and the Opus send loop, so these
     * never run at the same time as each other.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * After this many scheduled reconnects without an onOpen in between, the agent stops and
     * reports an error.
     */
    private static final int MAX_RETRY = 10;
    private static final long MAX_RECONNECT_DELAY_MS = 5000;

    /**
     * The connection timeout is 10 seconds; the inactivity timeout is 600000 ms, which is 10
     * minutes.
     */
    private static final long CONNECTION_TIMEOUT_MS = 10000;
    private static final long ACTIVITY_TIMEOUT_MS = 600000;

    private static final int FRAME_SIZE = 960; // 60ms @ 16kHz
    /**
     * Capacities of the two bounded queues; when either is full the oldest entry is dropped to
     * make room.
     */
    private static final int MAX_PCM_QUEUE_SPACE = 500;
    private static final int MAX_OPUS_QUEUE_SPACE = 300;

    private static final int PLAY_SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;

    private String wsUrl;
    private String token;
    private VoiceAgentCallback callback;

    private WebSocket webSocket;
    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> connectionTimeoutTask;
    private ScheduledFuture<?> activityTimeoutTask;

    private final File cacheDir;

    /**
     * Epoch milliseconds compared with System.currentTimeMillis before each connect attempt; a
     * value of 0 or less turns the expiry check off.
     */
    private long expireTimestamp = 0L;

    /**
     * STOPPED is terminal for connectInternal and scheduleReconnect; only connect moves the agent
     * out of it again, by resetting to IDLE.
     */
    private enum State {
        IDLE,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        STOPPED
    }

    /**
     * Volatile because it is read from OkHttp listener threads, the scheduler thread and the
     * caller's thread without holding the lock.
     */
    private volatile State state = State.IDLE;

    /**
     * Set by close and cleared by connect, so a socket close that follows close() does not start a
     * reconnect.
     */
    private volatile boolean manualClose = false;
    /**
     * Drives the backoff delay; onOpen resets it to 0, so each run of failures starts again from
     * the shortest delay.
     */
    private volatile int retryCount = 0;
    private volatile long lastActivityTime = 0;

    /**
     * True only while opusManager holds a started encode stream; sendAudioData and flushPcmQueue
     * check it before writing.
     */
    private volatile boolean opusReady = false;

    /**
     * Encoded Opus packets waiting to be sent; filled by the encoder callback and drained by
     * flushOpusQueue.
     */
    private final BlockingQueue<byte[]> opusQueue =
            new LinkedBlockingQueue<>(MAX_OPUS_QUEUE_SPACE);

    /**
     * Raw PCM received before the server's hello reply; flushPcmQueue feeds it to the encoder once
     * the reply arrives.
     */
    private final BlockingQueue<byte[]> pcmQueue =
            new LinkedBlockingQueue<>(MAX_PCM_QUEUE_SPACE);

    /**
     * Guards flushOpusQueue so that at most one drain task is queued or running on the scheduler
     * at a time.
     */
    private final AtomicBoolean flushingQueue = new AtomicBoolean(false);

    /**
     * helloSent stops a second hello on the same socket; helloAcked gates live audio encoding and
     * Opus sending until the server replies.
     */
    private volatile boolean helloSent = false;
    private volatile boolean helloAcked = false;
    /**
     * Taken from the hello reply and required by changeLanguage.
     */
    private volatile String sessionId = "";
    /**
     * Holds one dialog's state: recognized text (asr), its language, the latest tts sentence text,
     * accumulated chat text, and TTS file paths.
     */
    private static class DialogData {
        final String id;
        String asr = "";
        String language = "";
        String translate = "";
        String chatText = "";
        String ttsFilePath = "";
        String ttsPcmFilePath = "";
        /**
         * Starts true and is only ever set to true, so recognition results are reported with
         * isFinal true.
         */
        boolean isFinal = true;

        DialogData(String id) {
            this.id = id;
        }
    }

    /**
     * Result of parseBinaryData: the frame type byte (-1 when the frame is shorter than 4 bytes),
     * the dialog id as a decimal string, and the extracted payload.
     */
    private static class ParsedBinary {
        int type;
        String dialogId;
        byte[] payload;
    }

    /**
     * Keyed by dialog id, or "unknown" when a message has none; an entry is removed on tts stop
     * and cleared entirely by close.
     */
    private final Map<String, DialogData> dialogMap = new ConcurrentHashMap<>();
    private volatile String currentDialogId = "";
    /**
     * Dialog id given to type 0 audio frames, which carry no id of their own; set by tts start or
     * sentence_start and cleared by tts stop.
     */
    private volatile String activeTtsDialogId = "";

    /**
     * Without a cache directory ensureTtsPcmFile and ensureTtsWavFile return null, so no TTS files
     * are written.
     */
    public VoiceAgent() {
        this.cacheDir = null;
    }

    public VoiceAgent(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Stores the connection parameters and resets state to IDLE, so an agent stopped by close,
     * expiry or a timeout can connect again. Cancelling a pending reconnect first avoids a second
     * socket being opened by the backoff task.
     */
    public synchronized void connect(
            String wsUrl,
            String token,
            long expireTimestamp,
            VoiceAgentCallback callback
    ) {
        this.wsUrl = wsUrl;
        this.token = token;
        this.callback = callback;
        this.expireTimestamp = expireTimestamp;

        this.manualClose = false;
        this.retryCount = 0;
        this.state = State.IDLE;

        this.helloSent = false;
        this.helloAcked = false;
        this.currentDialogId = "";
        this.activeTtsDialogId = "";

        cancelReconnectTask();
        // A socket still open or connecting is closed; its late events are ignored (replaced).
        if (webSocket != null) {
            webSocket.close(1000, "client reconnect");
        }
        connectInternal();
    }

    /** True when another socket has taken this one's place since it was opened. */
    private synchronized boolean replaced(WebSocket socket) {
        return webSocket != null && webSocket != socket;
    }

    /**
     * Marks the close as manual before closing the socket, so the resulting onClosed or onFailure
     * does not schedule a reconnect. It also stops the encoder and drops all queued audio and
     * dialog state.
     */
    public synchronized void close() {
        manualClose = true;
        state = State.STOPPED;

        this.helloSent = false;
        this.helloAcked = false;
        this.sessionId = "";
        this.currentDialogId = "";
        this.activeTtsDialogId = "";

        cancelReconnectTask();
        cancelActivityTimeoutTask();

        if (webSocket != null) {
            try {
                webSocket.close(1000, "client close");
            } catch (Exception ignored) {
            }
            webSocket = null;
        }

        stopOpusEncoder();
        opusQueue.clear();
        pcmQueue.clear();
        dialogMap.clear();
    }

    /**
     * After shutdownNow the scheduler rejects new tasks, so a later connect would fail when it
     * schedules the connection timeout.
     */
    public synchronized void release() {
        close();
        scheduler.shutdownNow();
    }

    /**
     * Becomes true at onOpen, before the server's hello reply, so it does not mean audio is being
     * sent yet.
     */
    public boolean isConnected() {
        return state == State.CONNECTED && webSocket != null;
    }

    /**
     * Before the hello reply PCM is only cached, and once it arrives it is encoded right away; the
     * encoded output reaches the socket via the encoder callback. Calls are dropped when the agent
     * is STOPPED or the array is empty.
     */
    public void sendAudioData(byte[] pcmData) {
        if (pcmData == null || pcmData.length == 0 || state == State.STOPPED) {
            return;
        }

        if (!helloAcked) {
            debugLog("sendAudioData: helloAcked is false, caching pcmData length=" + pcmData.length);
            // Drop-oldest: with 500 chunks cached, a new chunk replaces the oldest, so the cache
            // keeps the most recent audio.
            if (!pcmQueue.offer(pcmData)) {
                pcmQueue.poll();
                pcmQueue.offer(pcmData);
                Log.w(TAG, "pcmQueue is full, dropped oldest data");
            }
            return;
        }

        // Creates the encoder lazily on first use, and again after close has released it.
        ensureOpusEncoder();
        if (!opusReady || opusManager == null) {
            return;
        }

        try {
            debugLog("sendAudioData: pcmData length=" + pcmData.length);
            opusManager.writeEncodeStream(pcmData);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Sends raw text as-is and drops it silently unless the socket is open.
     */
    public void sendText(String text) {
        if (text == null) {
            return;
        }
        if (state != State.CONNECTED || webSocket == null) {
            return;
        }
        webSocket.send(text);
    }

    /**
     * Runs both from connect and from the reconnect task on the scheduler thread; the early
     * returns keep a stopped agent closed and prevent two sockets while one is still connecting.
     */
    private synchronized void connectInternal() {
        if (manualClose || state == State.STOPPED) {
            return;
        }

        if (wsUrl == null || wsUrl.trim().isEmpty()) {
            notifyError(new IllegalArgumentException("ws url is empty"));
            return;
        }

        if (state == State.CONNECTING) {
            return;
        }

        // An expired token stops the agent without trying the network, and reports onTokenExpired
        // instead of onError.
        if (expireTimestamp > 0L && System.currentTimeMillis() > expireTimestamp) {
            Log.w(TAG, "token expired, stopping connection");
            state = State.STOPPED;
            if (callback != null) {
                callback.onTokenExpired();
            }
            return;
        }

        // Every attempt, including reconnects, gets its own 10 second timeout; onOpen cancels it.
        state = State.CONNECTING;
        scheduleConnectionTimeout();

        Log.d(TAG, "connect ws: " + wsUrl);

        Request request = new Request.Builder()
                .url(wsUrl)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        // The token is sent in the Authorization header and again inside the hello message.
        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "onOpen");
                if (replaced(webSocket)) return;

                // Cancelling the connection timeout first keeps it from closing a socket that has
                // just opened.
                cancelConnectionTimeoutTask();
                state = State.CONNECTED;
                retryCount = 0;
                // Each new socket needs its own hello handshake, so both flags are cleared before
                // sendHelloMessage checks helloSent.
                helloSent = false;
                helloAcked = false;

                cancelReconnectTask();
                sendHelloMessage();

                updateActivityTime();
                scheduleActivityTimeout();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Each received message pushes the inactivity deadline back to 10 minutes after
                // it.
                Log.d(TAG, "onMessage(text): " + text);
                if (replaced(webSocket)) return;
                updateActivityTime();
                scheduleActivityTimeout();
                handleServerMessageText(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d(TAG, "onMessage(binary): size=" + (bytes != null ? bytes.size() : 0));
                if (replaced(webSocket)) return;
                updateActivityTime();
                scheduleActivityTimeout();

                if (bytes == null || bytes.size() == 0) {
                    return;
                }

                handleBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onFailure(
                    WebSocket webSocket,
                    Throwable t,
                    Response response
            ) {
                Log.e(TAG, "onFailure", t);
                if (replaced(webSocket)) return;
                // onFailure receives a Throwable, while onSocketBroken takes an Exception, so
                // other throwables are wrapped in a RuntimeException.
                onSocketBroken(t instanceof Exception ? (Exception) t : new RuntimeException(t));
            }

            @Override
            public void onClosed(
                    WebSocket webSocket,
                    int code,
                    String reason
            ) {
                Log.d(TAG, "onClosed: code=" + code + ", reason=" + reason);
                if (replaced(webSocket)) return;
                // A clean close from the server also triggers a reconnect unless close() was
                // called; onDisconnected is reported either way.
                onSocketBroken(null);
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        });
    }

    /**
     * Dispatches on the "type" field: hello, stt, tts and chat. Any exception from parsing or from
     * a callback is caught and logged as a non-json message.
     */
    private void handleServerMessageText(String text) {
        if (text == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(text);

            String type = obj.optString("type", "");
            // This local variable hides the state field inside this method, so "state" here is the
            // message's state string, not the connection state.
            String state = obj.optString("state", "");
            String dialogId = obj.optString("dialog_id", "");
            debugLog("text msg parsed: type=" + type + ", state=" + state + ", dialogId=" + dialogId);

            if ("hello".equals(type)) {
                helloAcked = true;
                sessionId = obj.optString("session_id", "");
                Log.d(TAG, "hello ack received, sessionId=" + sessionId);

                // The order matters: cached PCM is encoded first, then listening is started, then
                // whatever Opus the encoder has produced so far is sent.
                flushPcmQueue();
                sendListenState("start");
                flushOpusQueue();

                if (callback != null) {
                    callback.onConnected();
                }
                return;
            }

            // Speech recognition chunks are appended to the dialog's asr text; for example "hel"
            // then "lo" gives "hello", and the whole text so far is reported each time.
            if ("stt".equals(type)) {
                String content = obj.optString("text", "");
                DialogData dialogData = getOrCreateDialog(dialogId);
                currentDialogId = dialogData.id;
                dialogData.language = obj.optString("language", "");
                if (content != null && !content.isEmpty()) {
                    if (dialogData.asr != null && !dialogData.asr.isEmpty()) {
                        dialogData.asr = dialogData.asr + content;
                    } else {
                        dialogData.asr = content;
                    }
                }
                if (dialogData.translate == null) {
                    dialogData.translate = "";
                }
                emitDialogResult(dialogData);
                return;
            }

            // tts messages track which dialog is speaking. Each non-empty sentence_start replaces,
            // rather than appends to, the translate text and reports it through onTranslate.
            if ("tts".equals(type)) {
                DialogData dialogData = getOrCreateDialog(dialogId);
                currentDialogId = dialogData.id;
                String content = obj.optString("text", "");
                if ("start".equals(state)) {
                    activeTtsDialogId = dialogData.id;
                    debugLog("tts start: activeTtsDialogId=" + activeTtsDialogId);
                }
                if ("sentence_start".equals(state) && !content.isEmpty()) {
                    activeTtsDialogId = dialogData.id;
                    debugLog("tts sentence_start: dialogId=" + dialogData.id + ", textLen=" + content.length());
                    dialogData.translate = content;
                    if (callback != null) {
                        callback.onTranslate(
                                dialogData.id,
                                dialogData.asr,
                                dialogData.language,
                                dialogData.translate
                        );
                    }
                }

                // On stop, any PCM file for the dialog is converted to WAV. onTts is called only
                // when a WAV path exists, and the dialog entry is then removed, so a later message
                // with the same id starts fresh.
                if ("stop".equals(state)) {
                    dialogData.isFinal = true;
                    finalizeDecodedTtsFile(dialogData);
                    debugLog("tts stop: dialogId=" + dialogData.id + ", ttsFilePath=" + dialogData.ttsFilePath);
                    if (callback != null && dialogData.ttsFilePath != null && !dialogData.ttsFilePath.isEmpty()) {
                        callback.onTts(dialogData.id, dialogData.ttsFilePath);
                    }
                    dialogMap.remove(dialogData.id);
                    activeTtsDialogId = "";
                    return;
                }
                return;
            }

            // Chat chunks are appended to chatText until a message with finish true. That message
            // reports the accumulated text through onTranslate and resets chatText, but keeps the
            // dialog in the map.
            if ("chat".equals(type)) {
                String content = obj.optString("text", "");
                boolean finish = obj.optBoolean("finish", false);
                DialogData dialogData = getOrCreateDialog(dialogId);
                currentDialogId = dialogData.id;
                if (finish) {
                    debugLog("chat finished: dialogId=" + dialogData.id + ", fullText=" + dialogData.chatText);
                    if (callback != null) {
                        callback.onTranslate(
                                dialogData.id,
                                dialogData.asr,
                                dialogData.language,
                                dialogData.chatText
                        );
                    }
                    dialogData.chatText = "";
                    return;
                }

                if (content != null && !content.isEmpty()) {
                    if (dialogData.chatText != null && !dialogData.chatText.isEmpty()) {
                        dialogData.chatText = dialogData.chatText + content;
                    } else {
                        dialogData.chatText = content;
                    }
                    debugLog("chat text appended: dialogId=" + dialogData.id + ", text=" + content + ", finish=" + finish);
                }
            }

        } catch (Exception ignored) {
            Log.w(TAG, "non-json message: " + text);
        }
    }

    /**
     * Any break of an unmanaged socket moves to RECONNECTING; scheduleReconnect decides whether
     * another attempt is allowed.
     */
    private synchronized void onSocketBroken(Exception e) {
        if (manualClose || state == State.STOPPED) {
            return;
        }
        state = State.RECONNECTING;
        scheduleReconnect();
    }

    private synchronized void scheduleReconnect() {
        if (manualClose || state == State.STOPPED) {
            return;
        }

        // A reconnect that is still pending is not scheduled a second time, so a failure followed
        // by a close on the same socket gives one attempt.
        if (reconnectTask != null && !reconnectTask.isDone()) {
            return;
        }

        // After 10 counted retries without an onOpen resetting the count, the agent stops for good
        // until connect is called again.
        if (retryCount >= MAX_RETRY) {
            state = State.STOPPED;
            notifyError(new RuntimeException("voice agent reconnect failed"));
            return;
        }

        retryCount++;
        // Backoff is 1000 × 1.6^retryCount ms: retry 1 waits 1600, retry 2 waits 2560, retry 3
        // waits 4096, and retry 4 gives 6553, capped to 5000 from then on.
        long delay = (long) (1000L * Math.pow(1.6, retryCount));
        delay = Math.min(delay, MAX_RECONNECT_DELAY_MS);

        reconnectTask = scheduler.schedule(
                this::connectInternal,
                delay,
                TimeUnit.MILLISECONDS
        );
    }

    private synchronized void cancelReconnectTask() {
        if (reconnectTask != null) {
            reconnectTask.cancel(true);
            reconnectTask = null;
        }
    }

    /**
     * A new timeout replaces any earlier one, so only the latest connect attempt is timed.
     */
    private synchronized void scheduleConnectionTimeout() {
        cancelConnectionTimeoutTask();
        connectionTimeoutTask = scheduler.schedule(() -> {
            Log.e(TAG, "connection timeout after " + CONNECTION_TIMEOUT_MS + "ms");
            // Fires only if onOpen never arrived; the agent is then stopped and closed rather than
            // retried.
            if (state == State.CONNECTING) {
                state = State.STOPPED;
                notifyError(new RuntimeException("connection timeout"));
                close();
            }
        }, CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelConnectionTimeoutTask() {
        if (connectionTimeoutTask != null) {
            connectionTimeoutTask.cancel(true);
            connectionTimeoutTask = null;
        }
    }

    /**
     * Rescheduled on open and on every message, so it fires 10 minutes after the last message. It
     * then re-checks lastActivityTime and closes the agent if it is still connected.
     */
    private synchronized void scheduleActivityTimeout() {
        cancelActivityTimeoutTask();
        activityTimeoutTask = scheduler.schedule(() -> {
            long now = System.currentTimeMillis();
            if (state == State.CONNECTED && now - lastActivityTime > ACTIVITY_TIMEOUT_MS) {
                Log.e(TAG, "activity timeout after " + ACTIVITY_TIMEOUT_MS + "ms");
                state = State.STOPPED;
                notifyError(new RuntimeException("activity timeout"));
                close();
            }
        }, ACTIVITY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelActivityTimeoutTask() {
        if (activityTimeoutTask != null) {
            activityTimeoutTask.cancel(true);
            activityTimeoutTask = null;
        }
    }

    private void updateActivityTime() {
        lastActivityTime = System.currentTimeMillis();
    }




    /**
     * Created by ensureOpusEncoder and released by stopOpusEncoder; both are synchronized on the
     * agent.
     */
    private OpusManager opusManager;

    /**
     * If starting the stream throws, the manager is discarded and the error is reported, so the
     * next audio call tries again from scratch.
     */
    private synchronized void ensureOpusEncoder() {
        if (opusReady && opusManager != null) {
            return;
        }

        try {
            opusManager = new OpusManager();
            startEncodeStreamWithOption(
                    opusManager,
                    buildOpusOption(),
                    buildEncodeCallback()
            );
            opusReady = true;
        } catch (OpusException e) {
            opusReady = false;
            opusManager = null;
            notifyError(e);
        } catch (Exception e) {
            opusReady = false;
            opusManager = null;
            notifyError(e);
        }
    }

    // Uses the option-aware overload when the library provides it, otherwise the plain one.
    private void startEncodeStreamWithOption(
            OpusManager manager,
            OpusOption option,
            OnEncodeStreamCallback callback
    ) {
        // Any failure of the lookup or the reflective call ends here and falls back to the plain
        // overload.
        try {
            Method method = OpusManager.class.getMethod(
                    "startEncodeStream",
                    OpusOption.class,
                    OnEncodeStreamCallback.class
            );
            method.invoke(manager, option, callback);
            return;
        } catch (Exception ignored) {
        }

        manager.startEncodeStream(callback);
    }

    /**
     * Encoder settings: 16 kHz mono with no header, matching the sample_rate and channels fields
     * in the hello message.
     */
    private OpusOption buildOpusOption() {
        return new OpusOption()
                .setHasHead(false)
                .setSampleRate(PLAY_SAMPLE_RATE)
                .setChannel(CHANNELS);
    }

    private OnEncodeStreamCallback buildEncodeCallback() {
        return new OnEncodeStreamCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "opus stream encode start");
            }

            @Override
            public void onEncodeStream(byte[] bytes) {
                if (bytes == null || bytes.length == 0) {
                    return;
                }

                debugLog("onEncodeStream: opus data length=" + bytes.length);
                // Each encoded packet is queued and a drain is requested; if a drain task is
                // already active this call returns at once.
                offerOpus(bytes);
                flushOpusQueue();
            }

            @Override
            public void onComplete(String filePath) {
                Log.i(TAG, "opus stream encode complete: " + filePath);
            }

            @Override
            public void onError(
                    int code,
                    String msg
            ) {
                notifyError(new RuntimeException("opus encode error: " + code + ", " + msg));
            }
        };
    }

    /**
     * Drop-oldest, like the PCM cache: with 300 packets waiting, a new packet replaces the oldest
     * one.
     */
    private void offerOpus(byte[] data) {
        if (!opusQueue.offer(data)) {
            opusQueue.poll();
            opusQueue.offer(data);
        }
    }

    /**
     * Runs when the hello reply arrives. It writes every cached PCM chunk to the encoder in
     * arrival order and logs, but skips, chunks that fail to encode.
     */
    private void flushPcmQueue() {
        if (state != State.CONNECTED) {
            return;
        }

        ensureOpusEncoder();
        if (!opusReady || opusManager == null) {
            return;
        }

        Log.d(TAG, "flushPcmQueue: processing cached pcm data, queue size=" + pcmQueue.size());
        
        byte[] data;
        while ((data = pcmQueue.poll()) != null) {
            try {
                debugLog("flushPcmQueue: processing cached pcmData length=" + data.length);
                opusManager.writeEncodeStream(data);
            } catch (Exception e) {
                Log.w(TAG, "flushPcmQueue: error processing cached pcm data", e);
            }
        }
        
        pcmQueue.clear();
        Log.d(TAG, "flushPcmQueue: completed");
    }

    /**
     * Sends nothing until the socket is open and the hello reply has arrived; packets wait in
     * opusQueue until then.
     */
    private void flushOpusQueue() {
        if (state != State.CONNECTED || webSocket == null || !helloAcked) {
            return;
        }

        // Only the caller that flips the flag from false to true schedules a drain; the finally
        // block clears it when the loop ends.
        if (!flushingQueue.compareAndSet(false, true)) {
            return;
        }

        scheduler.execute(() -> {
            try {
                // Drains until the queue is empty or the connection leaves CONNECTED; packets left
                // in the queue are sent by a later drain.
                while (state == State.CONNECTED && webSocket != null) {
                    byte[] data = opusQueue.poll();
                    if (data == null) {
                        return;
                    }

                    // 4-byte header: two zero bytes, then the big-endian payload length
                    byte[] frame = new byte[4 + data.length];
                    frame[0] = 0x00;
                    frame[1] = 0x00;
                    // For a 300-byte packet the length bytes are 0x01 and 0x2C, since 300 = 1 ×
                    // 256 + 44.
                    frame[2] = (byte) ((data.length >> 8) & 0xFF);
                    frame[3] = (byte) (data.length & 0xFF);
                    System.arraycopy(data, 0, frame, 4, data.length);

                    debugLog("flushOpusQueue: sending opus data, length=" + data.length + ", with header=" + frame.length);
                    webSocket.send(ByteString.of(frame));
                }
            } catch (Exception e) {
                notifyError(e);
            } finally {
                flushingQueue.set(false);
                // A packet queued after the last poll, while the flag was still set, gets a drain.
                if (!opusQueue.isEmpty()) {
                    flushOpusQueue();
                }
            }
        });
    }

    /**
     * Stop and release are each tried separately, so a failure in one does not skip the other; the
     * manager reference is always cleared.
     */
    private synchronized void stopOpusEncoder() {
        if (opusManager == null) {
            opusReady = false;
            return;
        }

        try {
            opusManager.stopEncodeStream();
        } catch (Exception ignored) {
        }

        try {
            opusManager.release();
        } catch (Exception ignored) {
        }

        opusManager = null;
        opusReady = false;
    }

    /**
     * Only type 0 and type 3 frames with a non-empty payload reach the callback; frames shorter
     * than 4 bytes and other types are logged and dropped.
     */
    private void handleBinaryMessage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        ParsedBinary parsed = parseBinaryData(bytes);
        debugLog("binary parsed: rawLen=" + bytes.length
                + ", type=" + parsed.type
                + ", dialogId=" + parsed.dialogId
                + ", payloadLen=" + (parsed.payload != null ? parsed.payload.length : 0));
        if (parsed.payload == null || parsed.payload.length == 0) {
            return;
        }

        if (parsed.type == 3) {
            debugLog("binary cache branch hit, dialogId=" + parsed.dialogId + ", payloadLen=" + parsed.payload.length);
        }

        if (parsed.type == 0 || parsed.type == 3) {
            debugLog("binary decode branch hit, type=" + parsed.type);
            // The undecoded payload is handed straight to the callback.
            callbackAudio(parsed.payload, parsed.dialogId);
        }
    }



    /**
     * Reads a 4-byte header: byte 0 is the type and bytes 2–3 are the big-endian payload size,
     * counted from after the header. Byte 1 is not read.
     */
    private ParsedBinary parseBinaryData(byte[] rawData) {
        ParsedBinary parsed = new ParsedBinary();
        parsed.type = -1;
        parsed.dialogId = "";
        parsed.payload = rawData;

        // Frames shorter than 4 bytes keep type -1 and the raw bytes as payload.
        if (rawData == null || rawData.length < 4) {
            return parsed;
        }

        int type = rawData[0] & 0xFF;
        int payloadSize = ((rawData[2] & 0xFF) << 8) | (rawData[3] & 0xFF);
        parsed.type = type;

        // Type 3 frames carry an 8-byte dialog id right after the header, and the size field
        // covers both the id and the audio. For size 108 in a 112-byte frame, payloadEnd is 112
        // and the audio is bytes 12–111, which is 100 bytes.
        if (type == 3) {
            if (rawData.length < 12) {
                debugLog("parseBinaryData(type=3): insufficient bytes, need 12, got " + rawData.length);
                return parsed;
            }
            byte[] dialogIdBytes = new byte[8];
            System.arraycopy(rawData, 4, dialogIdBytes, 0, 8);
            // The 8 id bytes are read as an unsigned big-endian number and written in decimal, so
            // the result matches dialog_id strings in text messages only if the server uses the
            // same form.
            parsed.dialogId = new BigInteger(1, dialogIdBytes).toString();
            // Taking the minimum with the frame length keeps the copy inside the array when the
            // size field is larger than the bytes received.
            int payloadEnd = Math.min(rawData.length, payloadSize + 4);
            if (payloadEnd > 12) {
                parsed.payload = new byte[payloadEnd - 12];
                System.arraycopy(rawData, 12, parsed.payload, 0, parsed.payload.length);
            } else {
                parsed.payload = new byte[0];
            }
            debugLog("parseBinaryData(type=3): size=" + payloadSize
                    + ", dialogId=" + parsed.dialogId
                    + ", payloadLen=" + parsed.payload.length
                    + ", bytesLen=" + rawData.length);
            return parsed;
        }

        // Type 0 frames have the audio right after the header and take the dialog id from the tts
        // message that last set activeTtsDialogId.
        if (type == 0) {
            int payloadEnd = Math.min(rawData.length, payloadSize + 4);
            if (payloadEnd > 4) {
                parsed.payload = new byte[payloadEnd - 4];
                System.arraycopy(rawData, 4, parsed.payload, 0, parsed.payload.length);
            } else {
                parsed.payload = new byte[0];
            }
            parsed.dialogId = activeTtsDialogId;
            debugLog("parseBinaryData(type=0): size=" + payloadSize
                    + ", payloadLen=" + parsed.payload.length
                    + ", activeTtsDialogId=" + activeTtsDialogId);
            return parsed;
        }

        debugLog("parseBinaryData unsupported type=" + type + ", size=" + payloadSize);
        return parsed;
    }

    /**
     * Empty payloads are dropped here as well, so onPcmAudio is never called with an empty array.
     */
    private void callbackAudio(byte[] audio, String dialogId) {
        if (audio == null || audio.length == 0) {
            return;
        }
        if (callback != null) {
            callback.onPcmAudio(dialogId, audio);
        }
    }

    /**
     * Messages with no dialog_id all share one entry under the key "unknown".
     */
    private DialogData getOrCreateDialog(String dialogId) {
        String id = (dialogId == null || dialogId.isEmpty()) ? "unknown" : dialogId;
        DialogData d = dialogMap.get(id);
        if (d != null) {
            return d;
        }
        d = new DialogData(id);
        dialogMap.put(id, d);
        return d;
    }

    /**
     * Appends a PCM chunk to the dialog's .pcm file and records the file path the first time.
     * finalizeDecodedTtsFile later looks for that path.
     */
    private void appendDecodedPcmBytes(byte[] pcmData, String dialogId) {
        if (pcmData == null || pcmData.length == 0 || dialogId == null || dialogId.isEmpty()) {
            return;
        }

        DialogData d = getOrCreateDialog(dialogId);
        currentDialogId = d.id;

        try {
            File pcmFile = ensureTtsPcmFile(d.id);
            if (pcmFile == null) {
                return;
            }

            if (d.ttsPcmFilePath == null || d.ttsPcmFilePath.isEmpty()) {
                d.ttsPcmFilePath = pcmFile.getAbsolutePath();
            }

            // Opened in append mode, so chunks for the same dialog go into one file in arrival
            // order.
            try (FileOutputStream fos = new FileOutputStream(pcmFile, true)) {
                fos.write(pcmData);
            }
            debugLog("appendDecodedPcmBytes success: dialogId=" + d.id
                    + ", pcmLen=" + pcmData.length
                    + ", pcmPath=" + d.ttsPcmFilePath);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Both the PCM and WAV files live in a voice_agent_tts subfolder of cacheDir and are named by
     * dialog id; null means no cacheDir or the folder could not be created.
     */
    private File ensureTtsPcmFile(String dialogId) {
        if (cacheDir == null) {
            return null;
        }
        File dir = new File(cacheDir, "voice_agent_tts");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, dialogId + ".pcm");
    }

    private File ensureTtsWavFile(String dialogId) {
        if (cacheDir == null) {
            return null;
        }
        File dir = new File(cacheDir, "voice_agent_tts");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, dialogId + ".wav");
    }

    /**
     * Needs a non-empty PCM file. After conversion ttsFilePath points to the WAV and the PCM path
     * is cleared, so a repeated stop does not convert twice.
     */
    private void finalizeDecodedTtsFile(DialogData d) {
        if (d == null || d.ttsPcmFilePath == null || d.ttsPcmFilePath.isEmpty()) {
            return;
        }
        try {
            File pcmFile = new File(d.ttsPcmFilePath);
            if (!pcmFile.exists() || pcmFile.length() == 0) {
                return;
            }

            File wavFile = ensureTtsWavFile(d.id);
            if (wavFile == null) {
                return;
            }

            PcmToWavUtil.getInstance().pcmToWav(
                    pcmFile.getAbsolutePath(),
                    wavFile.getAbsolutePath(),
                    true
            );
            d.ttsFilePath = wavFile.getAbsolutePath();
            d.ttsPcmFilePath = "";
            debugLog("finalizeDecodedTtsFile success: dialogId=" + d.id
                    + ", wavPath=" + d.ttsFilePath);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * asr and language are passed through safe, so the callback receives empty strings instead of
     * null.
     */
    private void emitDialogResult(DialogData d) {
        if (callback != null && d != null) {
            callback.onRecognitionResult(d.id, safe(d.asr), safe(d.language), d.isFinal);
        }
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Sent once per socket, right after onOpen. It declares Opus, 16 kHz, mono, 60 ms frames, and
     * carries the token again in the body.
     */
    private void sendHelloMessage() {
        if (state != State.CONNECTED || webSocket == null) {
            return;
        }
        if (helloSent) {
            return;
        }
        try {
            JSONObject msg = new JSONObject();

            JSONObject audioParams = new JSONObject();
            audioParams.put("format", "opus");
            audioParams.put("sample_rate", PLAY_SAMPLE_RATE);  // 16000
            audioParams.put("channels", CHANNELS);              // 1
            audioParams.put("frame_duration", 60);

            msg.put("type", "hello");
            msg.put("version", 1);
            msg.put("transport", "websocket");
            // A new random 8-character device id is generated for each hello, so it changes on
            // every reconnect.
            msg.put("device_id", "android_" + UUID.randomUUID().toString().substring(0, 8));
            msg.put("device_name", "Android VoiceAgent");
            msg.put("device_mac", "00:11:22:33:44:55");
            msg.put("audio_params", audioParams);
            msg.put("token", token);

            webSocket.send(msg.toString());
            helloSent = true;
            Log.d(TAG, "send hello");
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Public so callers can send other listen states, such as a stop; it is dropped silently
     * unless the socket is open.
     */
    public void sendListenState(String listenState) {
        if (listenState == null || state != State.CONNECTED || webSocket == null) {
            return;
        }
        try {
            JSONObject listen = new JSONObject();
            listen.put("type", "listen");
            listen.put("mode", "manual");
            listen.put("state", listenState);
            webSocket.send(listen.toString());
            Log.d(TAG, "send listen: " + listen.toString());
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Needs the session id from the hello reply; before that the request is logged and dropped.
     */
    public void changeLanguage(String sourceLangCode, String targetLangCode) {
        if (state != State.CONNECTED || webSocket == null) {
            return;
        }
        // Null language codes are sent as empty strings rather than leaving the fields out.
        if (sessionId == null || sessionId.isEmpty()) {
            Log.w(TAG, "changeLanguage: sessionId is empty, hello not acked yet");
            return;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("session_id", sessionId);
            msg.put("type", "lang");
            msg.put("source_lang_code", sourceLangCode != null ? sourceLangCode : "");
            msg.put("target_lang_code", targetLangCode != null ? targetLangCode : "");
            webSocket.send(msg.toString());
            Log.d(TAG, "changeLanguage: " + msg.toString());
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Every error is logged and, when a callback is set, passed to onError; the agent's state is
     * not changed here.
     */
    private void notifyError(Exception e) {
        Log.e(TAG, "voice agent error", e);
        if (callback != null) {
            callback.onError(e);
        }
    }

    /**
     * Discards its message, so none of the debugLog calls produce output.
     */
    private void debugLog(String msg) {}

    /**
     * Callbacks run on OkHttp or scheduler threads, not on the caller's thread.
     */
    public interface VoiceAgentCallback {
        void onConnected();
        void onDisconnected();
        void onRecognitionResult(String dialogId, String asr, String language, boolean isFinal);
        void onTranslate(String dialogId, String asr, String language, String translate);
        void onTts(String dialogId, String ttsFilePath);
        void onTokenExpired();
        void onError(Exception e);
        void onPcmAudio(String dialogId, byte[] pcmData);
    }
}
