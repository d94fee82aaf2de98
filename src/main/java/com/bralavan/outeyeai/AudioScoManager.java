/*
 * Routes audio over a Bluetooth SCO link and runs one pending task once the link reaches the
 * requested state, or after a timeout. startScoThen and stopScoThen store the task in pendingTask.
 * If SCO is already in the wanted state they run it at once; otherwise they start or stop SCO and
 * post a fallback on the main-thread handler. The receiver registered in the constructor runs the
 * task when a connected or disconnected broadcast arrives. runTask clears pendingTask before
 * posting, so whichever of broadcast or timeout comes first runs the task, and the later one finds
 * nothing to run.
 */
package com.bralavan.outeyeai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AudioScoManager {

    private static final String TAG = "AudioScoManager";

    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds at most one task, so a second startScoThen or stopScoThen call replaces a task that
     * has not run yet, and the earlier task is dropped.
     */
    private Runnable pendingTask;

    public AudioScoManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The receiver stays registered with the application context, so SCO changes caused
        // elsewhere also run whatever task is pending, and no activity is held past its end.
        context.getApplicationContext().registerReceiver(scoReceiver,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * 启动 SCO，并在 SCO 成功后执行任务（如播放）
     */
    public void startScoThen(Runnable task) {
        Log.d(TAG, "startScoThen");

        pendingTask = task;

        // No state broadcast follows when SCO is already on, so the task has to be run directly
        // here.
        if (audioManager.isBluetoothScoOn()) {
            Log.d(TAG, "SCO already on");
            runTask();
            return;
        }

        audioManager.startBluetoothSco();

        // 超时兜底（2秒强制执行）
        // Only for this task: a later call's task waits for its own broadcast or timeout.
        handler.postDelayed(() -> {
            if (pendingTask == task) {
                Log.d(TAG, "SCO timeout fallback");
                audioManager.setBluetoothScoOn(true);
                runTask();
            }
        }, 2000);
    }

    /**
     * 停止 SCO，并执行任务（如恢复状态）
     */
    public void stopScoThen(Runnable task) {
        Log.d(TAG, "stopScoThen");

        pendingTask = task;

        if (!audioManager.isBluetoothScoOn()) {
            runTask();
            return;
        }

        audioManager.stopBluetoothSco();

        // 兜底
        handler.postDelayed(() -> {
            if (pendingTask == task) {
                Log.d(TAG, "stopSco timeout");
                runTask();
            }
        }, 1500);
    }

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    -1
            );

            // Both states run the pending task no matter which call queued it. Other states such
            // as connecting, and the -1 default for a missing extra, match neither branch and are
            // ignored.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.d(TAG, "SCO connected");
                audioManager.setBluetoothScoOn(true);
                runTask();
            }

            if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.d(TAG, "SCO disconnected");
                audioManager.setBluetoothScoOn(false);
                runTask();
            }
        }
    };

    private void runTask() {
        // Taking and clearing the field before posting makes each stored task run at most once,
        // even if the broadcast and the timeout both reach runTask.
        Runnable task = pendingTask;
        pendingTask = null;

        if (task != null) {
            handler.post(task);
        }
    }

    public void resetAudioState() {
        Log.d(TAG, "resetAudioState");

        // Best-effort teardown: the first call that throws is logged and the steps after it are
        // skipped.
        try {
            // 取消未完成任务
            pendingTask = null;

            // 停止 SCO
            if (audioManager.isBluetoothScoOn()) {
                audioManager.stopBluetoothSco();
            }

            audioManager.setBluetoothScoOn(false);

            // 关闭扬声器
            audioManager.setSpeakerphoneOn(false);

            // 恢复普通模式
            audioManager.setMode(AudioManager.MODE_NORMAL);

            // 释放焦点
            audioManager.abandonAudioFocus(null);

        } catch (Exception e) {
            Log.e(TAG, "resetAudioState error", e);
        }
    }
}
