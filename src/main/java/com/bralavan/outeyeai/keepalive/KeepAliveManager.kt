/*
 * Tracks which keep-alive tasks are active and tells CoreForegroundService when that set or a
 * task's notification text changes. Mutations take one lock, so the set check, the change and the
 * choice of intent happen together. The first acquire sends a start intent, releasing the last
 * task sends a stop intent, and every other change sends a refresh intent. The service later reads
 * the current set and texts back through getActiveTasks and getTaskNotificationText, so it sees
 * the state at the moment it handles the intent, not at the moment it was sent.
 */
package com.bralavan.outeyeai.keepalive

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap

object KeepAliveManager {
    private const val TAG = "KeepAliveManager"
    
    // 使用线程安全的集合来存储活跃任务
    private val activeTasks = ConcurrentHashMap.newKeySet<KeepAliveTask>()

    // 存储任务的自定义通知文本
    private val customNotificationTexts = ConcurrentHashMap<KeepAliveTask, String>()

    // 同步锁，确保任务管理的原子性
    private val lock = Any()

    /**
     * 申请保活
     */
    fun acquire(task: KeepAliveTask, context: Context) {
        synchronized(lock) {
            // The emptiness check must be taken before the add, to tell the first task (start the
            // service) from later ones (refresh the notification).
            val wasEmpty = activeTasks.isEmpty()
            // The set holds each task at most once and nothing is counted. A task acquired twice
            // is removed by a single release.
            if (activeTasks.add(task)) {
                Log.d(TAG, "任务 ${task.name} 申请保活成功")
                if (wasEmpty) {
                    startForegroundService(context)
                } else {
                    updateNotification(context)
                }
            } else {
                Log.d(TAG, "任务 ${task.name} 已在保活中，忽略重复申请")
            }
            Log.d(TAG, "当前活跃任务: ${activeTasks.map { it.name }}")
        }
    }

    /**
     * 释放保活
     */
    fun release(task: KeepAliveTask, context: Context) {
        synchronized(lock) {
            // Removing a task that was never added changes nothing and sends no intent. Removing
            // the last one sends ACTION_STOP instead of a refresh.
            if (activeTasks.remove(task)) {
                Log.d(TAG, "任务 ${task.name} 释放保活成功")
                if (activeTasks.isEmpty()) {
                    stopForegroundService(context)
                } else {
                    updateNotification(context)
                }
            } else {
                Log.d(TAG, "任务 ${task.name} 未在保活中，忽略释放")
            }
            Log.d(TAG, "当前活跃任务: ${activeTasks.map { it.name }}")
        }
    }

    /**
     * 检查任务是否在保活中
     */
    fun isTaskActive(task: KeepAliveTask): Boolean {
        // This read and hasActiveTasks take no lock, so they can see a state that an acquire or
        // release in progress is about to change.
        return activeTasks.contains(task)
    }

    /**
     * 获取所有活跃任务
     */
    fun getActiveTasks(): Set<KeepAliveTask> {
        // toSet returns a copy, so callers cannot change the live set.
        return activeTasks.toSet()
    }

    /**
     * 检查是否有任何任务在保活中
     */
    fun hasActiveTasks(): Boolean {
        return activeTasks.isNotEmpty()
    }

    /**
     * 设置任务的通知文本
     * @param task 任务类型
     * @param notificationText 自定义通知文本
     * @param context 应用上下文
     */
    fun setTaskNotificationText(task: KeepAliveTask, notificationText: String, context: Context) {
        synchronized(lock) {
            // Custom text is stored even for an inactive task and is not cleared by release, so it
            // is reused the next time the task is acquired.
            customNotificationTexts[task] = notificationText
            Log.d(TAG, "设置任务 ${task.name} 的通知文本: $notificationText")
            
            // 如果任务正在运行，立即更新通知
            if (activeTasks.contains(task)) {
                updateNotification(context)
            }
        }
    }

    /**
     * 获取任务的通知文本
     * @param task 任务类型
     * @return 通知文本，如果未设置则返回任务的默认通知文本
     */
    fun getTaskNotificationText(task: KeepAliveTask): String {
        // Falls back to the enum's default notificationText when no custom text is set.
        return customNotificationTexts[task] ?: task.notificationText
    }

    /**
     * 清除任务的自定义通知文本（恢复默认值）
     * @param task 任务类型
     * @param context 应用上下文
     */
    fun clearTaskNotificationText(task: KeepAliveTask, context: Context) {
        synchronized(lock) {
            customNotificationTexts.remove(task)
            Log.d(TAG, "清除任务 ${task.name} 的自定义通知文本，恢复默认值")
            
            if (activeTasks.contains(task)) {
                updateNotification(context)
            }
        }
    }

    private fun startForegroundService(context: Context) {
        Log.d(TAG, "启动 CoreForegroundService")
        val intent = Intent(context, CoreForegroundService::class.java).apply {
            action = CoreForegroundService.ACTION_START
        }
        // Each change is sent to the service as an action on startService, and the service applies
        // it when it handles the command. The start is a foreground start, which Android 8 and later
        // allow from the background too; the service calls startForeground on it.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun stopForegroundService(context: Context) {
        Log.d(TAG, "停止 CoreForegroundService")
        val intent = Intent(context, CoreForegroundService::class.java).apply {
            action = CoreForegroundService.ACTION_STOP
        }
        context.startService(intent)
    }

    private fun updateNotification(context: Context) {
        Log.d(TAG, "更新通知内容")
        val intent = Intent(context, CoreForegroundService::class.java).apply {
            action = CoreForegroundService.ACTION_UPDATE_NOTIFICATION
        }
        context.startService(intent)
    }
}
