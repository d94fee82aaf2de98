/*
 * Acts as a watchdog that reports when ping() calls stop arriving and when they resume. start()
 * spawns a HandlerThread whose checkTask reschedules itself every 100 ms. When more than 200 ms
 * have passed since the last heartbeat, it latches isTimedOut and calls onTimeout once. ping() and
 * reset() refresh the heartbeat on the caller's thread and call onRecovered if the monitor had
 * timed out. onTimeout therefore runs on the monitor thread, while onRecovered runs on whichever
 * thread pings. The volatile fields are the state shared between those threads.
 */
package com.bralavan.outeyeai;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * 音频流监控器（HandlerThread 版本）
 * 机制：调用 ping() 时喂狗，超过超时时间未喂狗则触发回调
 * 使用独立的 HandlerThread，不占用主线程消息队列。
 */
public class AudioStreamMonitor {

    // 回调接口
    public interface OnStreamStatusListener {
        void onTimeout();   // 超过超时时间未喂狗
        void onRecovered(); // 恢复喂狗
    }

    private final OnStreamStatusListener listener;

    private HandlerThread monitorThread;
    private Handler monitorHandler;

    // 最后一次喂狗成功的时间
    private volatile long lastHeartbeatTime = 0;

    // 状态标志
    private volatile boolean isRunning = false;
    /**
     * Latched by checkTask and cleared by ping or reset, so each outage gives exactly one
     * onTimeout followed by one onRecovered.
     */
    private volatile boolean isTimedOut = false;

    // 配置参数
    private static final long TIMEOUT_THRESHOLD_MS = 200; // 超过200ms未喂狗则断流
    /**
     * Checks run every 100 ms counted from start, and the test is strictly greater than 200 ms. A
     * stall is therefore reported 200 to 300 ms after the last ping: with the last ping at 50 ms,
     * checks at 100 and 200 pass, and the check at 300 sees 250 ms and fires.
     */
    private static final long CHECK_INTERVAL_MS = 100;     // 每100ms检查一次

    public AudioStreamMonitor(OnStreamStatusListener listener) {
        this.listener = listener;
    }

    /**
     * 启动监控
     */
    public synchronized void start() {
        if (isRunning) return;

        isRunning = true;
        isTimedOut = false;
        // 初始化喂狗时间为当前，防止启动瞬间触发超时
        lastHeartbeatTime = SystemClock.elapsedRealtime();

        // 创建并启动独立线程
        monitorThread = new HandlerThread("AudioMonitorThread");
        monitorThread.start();
        // The handler is bound to the new thread's looper, so checkTask and onTimeout run there
        // rather than on the main thread.
        monitorHandler = new Handler(monitorThread.getLooper());

        // 开始循环检测
        monitorHandler.post(checkTask);
    }

    /**
     * 停止监控
     */
    public synchronized void stop() {
        // Clearing isRunning makes an in-flight check return without rescheduling, and quit()
        // drops the queued one; monitorHandler keeps pointing at the dead looper until the next
        // start().
        isRunning = false;
        // 销毁线程
        if (monitorThread != null) {
            monitorThread.quit();
            monitorThread = null;
        }
    }

    /**
     * 重置：强制喂狗一次，若处于超时状态则恢复
     */
    public void reset() {
        // Unlike ping, this does not check isRunning, so it refreshes the heartbeat and can fire
        // onRecovered even while the monitor is stopped.
        lastHeartbeatTime = SystemClock.elapsedRealtime();
        if (isTimedOut) {
            isTimedOut = false;
            if (listener != null) {
                listener.onRecovered();
            }
        }
    }

    /**
     * 外部调用：喂狗
     */
    public void ping() {
        // Heartbeats sent before start() or after stop() are ignored; start() sets its own initial
        // heartbeat.
        if (!isRunning) return;

        lastHeartbeatTime = SystemClock.elapsedRealtime();

        // 如果处于超时状态，收到喂狗时恢复
        if (isTimedOut) {
            isTimedOut = false;
            if (listener != null) {
                listener.onRecovered();
            }
        }
    }

    /**
     * 内部检测任务
     */
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;

            long currentTime = SystemClock.elapsedRealtime();
            long timePassed = currentTime - lastHeartbeatTime;

            // 判定：距离上次喂狗时间超过阈值
            if (timePassed > TIMEOUT_THRESHOLD_MS && !isTimedOut) {
                isTimedOut = true;
                if (listener != null) {
                    listener.onTimeout();
                }
            }

            // 继续下一次检测
            if (monitorHandler != null) {
                monitorHandler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };
}
