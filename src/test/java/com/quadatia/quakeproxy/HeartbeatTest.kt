package com.quadatia.quakeproxy

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun connectedListenerTicksDrainingTheQueueAndStartingTheTracker() {
        RelayPeer().use { peer ->
            Config(app).saveRelay(peer.url, "secret")
            pendingFile().writeText(queuedRecord("queued alert") + "\n")
            val listener = Robolectric.buildService(QuakeNotificationListener::class.java).create().bind().get()
            listener.onListenerConnected()
            listener.onListenerConnected()
            shadowOf(Looper.getMainLooper()).idle()
            waitFor("the drain") { Relay.pendingCount(app) == 0 }

            assertEquals("queued alert", peer.bodies.single().getString("title"))
            assertEquals("connected", eventsOf("service").first().getString("notification_listener"))
            assertEquals(1, eventsOf("heartbeat").single().getInt("pending"))
            assertTrue(eventsOf("location").any { it.optString("state") == "applied" })

            // Two connects keep one schedule: the next tick comes once, 5 minutes later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            assertEquals(2, eventsOf("heartbeat").size)
        }
    }
}
