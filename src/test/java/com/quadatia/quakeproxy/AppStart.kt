package com.quadatia.quakeproxy

import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start. Robolectric stands in for Android, and this class does the host's part and no
 * more: the user sets the relay and allows location, the system binds the listener once
 * Notification access is on, Google Play services posts an alert. Left out of the plain test run;
 * the README's start command runs it (-Dtest=AppStart) with the relay stand-in already running.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.relay_url)
            .setText(System.getProperty("relay.url", "http://127.0.0.1:8787/alerts"))
        activity.requireViewById<EditText>(R.id.relay_token)
            .setText(System.getProperty("relay.token", "demo-token"))
        activity.requireViewById<android.view.View>(R.id.save).performClick()

        // Allow location as the user would: coarse first, then background.
        repeat(2) { allowLocation(activity) }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 37.7749
                longitude = -122.4194
                accuracy = 1500f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        )

        val listener = Robolectric.buildService(QuakeNotificationListener::class.java).create().bind().get()
        listener.onListenerConnected()
        shadowOf(Looper.getMainLooper()).idle()

        val notification = Notification.Builder(app, "alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(System.getProperty("alert.title", "Earthquake alert"))
            .setContentText(System.getProperty("alert.text", "Shaking expected. Drop, cover, hold on."))
            .build()
        @Suppress("DEPRECATION")
        listener.onNotificationPosted(
            StatusBarNotification(
                "com.google.android.gms", "com.google.android.gms", 1, null, 0, 0, 0,
                notification, Process.myUserHandle(), System.currentTimeMillis()
            )
        )

        val events = File(app.filesDir, "events.jsonl")
        val deadline = System.currentTimeMillis() + 45_000
        while (System.currentTimeMillis() < deadline &&
            !events.readLines().any { "\"type\":\"relay\"" in it || "\"type\":\"queued\"" in it }
        ) {
            Thread.sleep(100)
        }
        println(LocationTracker.summaryLine())
        println(events.readText())
        assertTrue("the relay did not take the alert", events.readLines().any { "\"status\":200" in it })
    }
}
