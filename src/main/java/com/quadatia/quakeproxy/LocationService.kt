/*
 * Runs a started, unbound foreground service that holds a location-type foreground notification.
 * onCreate registers the notification channel, and onStartCommand promotes the service with a
 * notification built on that channel. It then records the outcome through EventLog and hands
 * control to LocationTracker. Start, failure and stop are each logged as JSON strings, so the log
 * traces the service's lifetime.
 */
package com.quadatia.quakeproxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import org.json.JSONObject

class LocationService : Service() {
    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so the channel exists before a
        // notification that names it is posted.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel =
            NotificationChannel(
                CHANNEL,
                "Location for earthquake relay",
                NotificationManager.IMPORTANCE_LOW
            )
        channel.description = getString(R.string.location_notification_text)
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        try {
            // Android throws here when the declared location type or its permissions do not allow
            // a foreground start; the catch below handles that.
            startForeground(
                NOTIFICATION_ID,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } catch (error: Exception) {
            EventLog.append(
                this,
                "location_error",
                "{\"service\":\"foreground\",\"error\":${JSONObject.quote(error.toString())}}"
            )
            // On failure the service stops itself, and START_NOT_STICKY keeps the system from
            // recreating it afterward.
            stopSelf()
            return START_NOT_STICKY
        }
        EventLog.append(this, "location", "{\"service\":\"foreground\",\"state\":\"started\"}")
        // LocationTracker is told only once the service is in the foreground; START_STICKY lets
        // the system restart it if it is killed.
        LocationTracker.onForegroundServiceStarted(this)
        return START_STICKY
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        EventLog.append(this, "location", "{\"service\":\"foreground\",\"state\":\"stopped\"}")
        super.onDestroy()
    }

    private fun notification(): Notification {
        // FLAG_IMMUTABLE stops whoever fires this intent from changing it; tapping the
        // notification opens MainActivity.
        val activityIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        val text = getString(R.string.location_notification_text)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.location_notification_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setContentIntent(activityIntent)
            .build()
    }

    companion object {
        private const val CHANNEL = "location"
        /**
         * A fixed ID means repeated starts replace the same notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1101
    }
}
