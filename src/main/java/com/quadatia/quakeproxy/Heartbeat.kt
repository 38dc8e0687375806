package com.quadatia.quakeproxy

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Periodic tick on the main looper, started when the notification listener connects: logs a
 * heartbeat, keeps the location tracker going and drains the relay queue.
 */
object Heartbeat {
    private const val INTERVAL_MS = 5 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null

    private val tick = object : Runnable {
        override fun run() {
            val app = appContext ?: return
            EventLog.append(
                app,
                "heartbeat",
                """{"uptime_s":${SystemClock.elapsedRealtime() / 1000},""" +
                    """"location":"${LocationTracker.status()}","pending":${Relay.pendingCount(app)}}"""
            )
            LocationTracker.onTick(app)
            Relay.drainQueue(app)
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /** Ticks at once, then every 5 minutes; a second start keeps the one schedule. */
    fun start(context: Context) {
        appContext = context.applicationContext
        if (handler.hasCallbacks(tick)) return
        handler.post(tick)
    }
}
