/*
 * Streams pulled PCM to a speech recognizer, one session at a time. startAsr ends any earlier
 * session, builds a fresh recognizer and starts a reader thread. The recognizer wraps each result
 * as JSON with transcript and isFinal. The thread shares the running flag and the recognizer field
 * with the caller. initAsr supplies the context that results are emitted through.
 * onReadDataListener is read once, inside startAsr, so setting it later does not change a running
 * session.
 */
package com.bralavan.outeyeai;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Real-time Aliyun recognition that pulls its audio: startAsr opens an AliyunSpeechRecognizer and
 * a thread that asks onReadDataListener for PCM (onStart, then onRead until stopDialog, then onEnd)
 * and streams every chunk it gets. Results reach JavaScript as AsrResult events.
 */
public class AliyunAsrClient {
    private static final String TAG = "AliyunAsrClient";
    /**
     * Size of the reused read buffer; a read may fill less than this, and only what was read is
     * sent.
     */
    private static final int FRAME_BYTES = 640;

    public interface onReadDataListener {
        void onStart();

        int onRead(byte[] buffer, int frame);

        void onEnd();
    }

    /**
     * Source of the audio; it must be set before startAsr, which captures it for the reader
     * thread.
     */
    public onReadDataListener onReadDataListener;
    private ReactApplicationContext reactContext;
    private AudioRecord audioRecord;
    private AliyunSpeechRecognizer recognizer;
    /**
     * Volatile so the reader thread sees the write made by stopDialog on another thread.
     */
    private volatile boolean running;

    public void initAsr(Context context, Context appContext) {
        reactContext = (ReactApplicationContext) context;
    }

    public void setAudioRecorder(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }

    /**
     * @param mode the dialog mode; streaming transcription is the only one the gateway offers here
     */
    public void startAsr(String appKey, String token, int mode) {
        // Clearing running ends the previous reader thread; that thread would also exit because
        // recognizer is replaced below.
        stopDialog();
        recognizer = new AliyunSpeechRecognizer();
        recognizer.init(token, appKey, new AliyunSpeechRecognizer.RecognitionListener() {
            @Override
            public void onResult(String text, Boolean isFinal) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("transcript", text);
                    result.put("isFinal", isFinal);
                    reactContext.getJSModule(RCTDeviceEventEmitter.class).emit("AsrResult", result.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onResult: ", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError: " + error);
            }
        });
        running = true;
        // Local copies pin this session's recognizer and listener, so a later startAsr or listener
        // change does not switch them in the middle of a stream.
        AliyunSpeechRecognizer current = recognizer;
        onReadDataListener listener = onReadDataListener;
        new Thread(() -> {
            listener.onStart();
            byte[] buffer = new byte[FRAME_BYTES];
            // The loop ends on stopDialog, or once a newer startAsr has replaced the recognizer
            // field.
            while (running && current == recognizer) {
                int read = listener.onRead(buffer, buffer.length);
                if (read > 0) {
                    // Copies only the bytes read, e.g. 320 of 640, because the buffer is
                    // overwritten by the next read.
                    current.sendAudioStream(Arrays.copyOf(buffer, read));
                } else {
                    try {
                        // A read of zero or less means no audio yet; the short sleep avoids
                        // spinning, and an interrupt ends the loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Reached on every exit from the loop, so the recognizer is told the stream ended
            // before the listener's onEnd.
            current.stopTranscription();
            listener.onEnd();
        }).start();
    }

    public void stopDialog() {
        running = false;
    }
}
