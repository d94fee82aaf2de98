/*
 * Runs a foreground service whose single ongoing notification lists the tasks currently active in
 * KeepAliveManager. The service is driven only by start intents whose action selects one of three
 * operations: start, stop, or refresh the notification. On start and on each refresh it re-reads
 * the active task set, rebuilds the notification text from it, and recomputes the foreground
 * service type from the same set. A per-instance flag records whether startForeground has been
 * called, and that flag gates stopping and refreshing.
 */
package com.bralavan.outeyeai.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bralavan.outeyeai.MainActivity
import com.bralavan.outeyeai.R

class CoreForegroundService : Service() {

    companion object {
        private const val TAG = "CoreForegroundService"
        private const val CHANNEL_ID = "keep_alive_channel"
        private const val CHANNEL_NAME = "后台运行"
        private const val NOTIFICATION_ID = 1001
        
        const val ACTION_START = "com.bralavan.outeyeai.KEEP_ALIVE_START"
        const val ACTION_STOP = "com.bralavan.outeyeai.KEEP_ALIVE_STOP"
        const val ACTION_UPDATE_NOTIFICATION = "com.bralavan.outeyeai.KEEP_ALIVE_UPDATE_NOTIFICATION"
    }

    private lateinit var notificationManager: NotificationManager
    /**
     * This flag lives on the instance, so a recreated service starts at false. Until ACTION_START
     * runs, update requests are ignored.
     */
    private var isForegroundStarted = false

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before startForeground posts a notification on it. Creating it
        // again with the same ID does not duplicate it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")
        
        // A null intent or an unrecognised action matches no branch, and the service does nothing.
        when (intent?.action) {
            ACTION_START -> startForegroundService()
            ACTION_STOP -> stopForegroundService()
            ACTION_UPDATE_NOTIFICATION -> updateNotification()
        }
        
        // 服务被系统杀死后不自动重启
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d(TAG, "Service onDestroy")
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "应用后台运行通知"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotificationContent(): String {
        val activeTasks = KeepAliveManager.getActiveTasks()
        // With no tasks, a fixed fallback line is shown. Otherwise each task gives one bulleted
        // line, using its custom text if one is set or its enum default otherwise.
        if (activeTasks.isEmpty()) {
            return "后台运行中"
        }
        
        // 使用自定义通知文本构建内容
        return activeTasks.joinToString("\n") { task ->
            "• ${KeepAliveManager.getTaskNotificationText(task)}"
        }
    }

    private fun buildNotification(): Notification {
        val contentText = buildNotificationContent()
        // 创建通知点击意图：打开应用
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        // FLAG_UPDATE_CURRENT keeps request code 0 pointing at this intent. SINGLE_TOP reuses
        // MainActivity if it is already on top.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification is ongoing with low priority, and its title is empty, so only the task
        // lines are shown. BigTextStyle lets multiple task lines expand beyond one row.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * 根据当前活跃任务计算需要的 foregroundServiceType
     */
    private fun calculateForegroundServiceType(): Int {
        // Each active task ORs in its own type bit, so BLE plus RECORD yields CONNECTED_DEVICE or
        // MICROPHONE. The when covers every enum constant.
        var serviceType = 0
        
        KeepAliveManager.getActiveTasks().forEach { task ->
            when (task) {
                KeepAliveTask.BLE -> serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                KeepAliveTask.RECORD -> serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
        }
        
        // 如果没有活跃任务，返回默认值
        return if (serviceType == 0) {
            // An empty set yields both bits, because a foreground service must declare a nonzero
            // type.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or 
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            serviceType
        }
    }

    private fun startForegroundService() {
        if (!isForegroundStarted) {
            Log.d(TAG, "启动前台服务")
            val serviceType = calculateForegroundServiceType()
            // This is the three-argument startForeground overload that takes an explicit service
            // type.
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                serviceType
            )
            // The flag is set only after startForeground returns, so a throw leaves it false.
            isForegroundStarted = true
        } else {
            // 如果服务已经在运行，更新通知
            updateNotification()
        }
    }

    private fun stopForegroundService() {
        Log.d(TAG, "停止前台服务")
        // A task acquired again after the stop was sent keeps the service: its start follows.
        if (isForegroundStarted && !KeepAliveManager.hasActiveTasks()) {
            // STOP_FOREGROUND_REMOVE drops the notification along with foreground state. stopSelf
            // then ends the service, and onDestroy follows.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            isForegroundStarted = false
        }
    }

    private fun updateNotification() {
        // Refreshing is skipped until ACTION_START has put the service in the foreground.
        if (isForegroundStarted) {
            Log.d(TAG, "更新通知")
            val serviceType = calculateForegroundServiceType()
            // Calling startForeground again with the same NOTIFICATION_ID replaces the posted
            // notification. It also applies the recomputed type, so the type follows the task set.
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                serviceType
            )
        }
    }
}
