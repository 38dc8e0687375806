package com.quadatia.quakeproxy

import android.os.Looper
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.relay_url)
            .setText(System.getProperty("relay.url", "http://127.0.0.1:8787/alerts"))
        activity.requireViewById<EditText>(R.id.relay_token)
            .setText(System.getProperty("relay.token", "demo-token"))
        activity.requireViewById<View>(R.id.save).performClick()
        // Allow location as the user would: coarse first, then background.
        repeat(2) { allowLocation(activity) }
        deliverNetworkFix(37.7749, -122.4194)

        val listener = Robolectric.buildService(QuakeNotificationListener::class.java).create().bind().get()
        listener.onListenerConnected()
        shadowOf(Looper.getMainLooper()).idle()
        listener.onNotificationPosted(
            notification(
                System.getProperty("alert.title", "Earthquake alert"),
                System.getProperty("alert.text", "Shaking expected. Drop, cover, hold on.")
            )
        )

        waitFor("the delivery", timeoutMs = 45_000) { eventsOf("relay").isNotEmpty() || eventsOf("queued").isNotEmpty() }
        println(LocationTracker.summaryLine())
        println(File(app.filesDir, "events.jsonl").readText())
        assertTrue("the relay did not take the alert", eventsOf("relay").any { it.getInt("status") == 200 })
    }
}
