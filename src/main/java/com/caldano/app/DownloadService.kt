/*
 * The companion drives this service. start() raises the running flag and asks the system for a
 * foreground start, and onStartCommand then promotes the service with a notification built from
 * the last text and percent that update() stored. update() stores new values and reposts under the
 * same id, replacing the shown notification. stop() clears the flag, stops the service and cancels
 * the notification. Because lastText and lastPercent live in the companion, a start that arrives
 * after several updates still shows the latest progress, not the placeholder.
 */
package com.caldano.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process alive while DownloadManager works, with one progress
 * notification. DownloadManager's ticker starts, updates and stops it.
 */
class DownloadService : Service() {

    /**
     * Binding is not supported; callers only use the companion's start, update and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must follow startForegroundService promptly. It reuses the stored text
        // and percent, so the notification matches the latest update.
        startForeground(NOTIFICATION_ID, build(this, lastText, lastPercent))
        // If the system kills the process, the service is not recreated; start() must be called
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clearing the flag here also covers the case where the system, not stop(), ends the
        // service.
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        /**
         * One id for startForeground, notify and cancel keeps a single notification that each
         * update replaces.
         */
        const val NOTIFICATION_ID = 4201

        /**
         * The flag is read through isRunning, possibly from a thread other than the one that
         * writes it.
         */
        @Volatile
        private var running = false
        private var lastText = "Preparing download…"
        /**
         * -1 means no progress is known yet, so the first notification shows an indeterminate bar.
         */
        private var lastPercent = -1

        /**
         * True as soon as start() is called, before the service has actually been created.
         */
        fun isRunning(): Boolean = running

        fun start(context: Context) {
            // Set before the start request, so isRunning already reports true while the service is
            // still being created.
            running = true
            ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        }

        /** A percent below 0 shows an indeterminate bar. */
        fun update(context: Context, text: String, percent: Int) {
            lastText = text
            lastPercent = percent
            // Reposting under NOTIFICATION_ID replaces the foreground notification. manager()
            // creates the channel first if it is missing.
            manager(context).notify(NOTIFICATION_ID, build(context, text, percent))
        }

        fun stop(context: Context) {
            running = false
            context.stopService(Intent(context, DownloadService::class.java))
            // Removes any notification still posted under the id after the service stops.
            manager(context).cancel(NOTIFICATION_ID)
        }

        private fun manager(context: Context): NotificationManager {
            // The !! throws if the system returns no notification manager.
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // The channel is created only on the first call; later calls find it and skip
            // creation. IMPORTANCE_LOW posts without sound.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
                )
            }
            return manager
        }

        private fun build(context: Context, text: String, percent: Int): Notification {
            // Called only so that the channel exists before a builder uses CHANNEL_ID; the
            // returned manager is discarded.
            manager(context)
            // Percent 42 gives a determinate bar at 42 of 100. Percent -1 is coerced to 0 and
            // marked indeterminate. Ongoing keeps the user from swiping the notification away, and
            // onlyAlertOnce stops repeated updates from alerting again.
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }
}
