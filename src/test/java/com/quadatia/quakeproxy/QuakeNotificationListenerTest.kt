package com.quadatia.quakeproxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuakeNotificationListenerTest {
    private lateinit var listener: QuakeNotificationListener

    @Before
    fun setUp() {
        newProcess()
        listener = Robolectric.buildService(QuakeNotificationListener::class.java).create().bind().get()
    }

    @Test
    fun quakeAlertReachesRelayOnceWithTokenAndIdentity() {
        RelayPeer().use { peer ->
            val config = Config(app)
            config.saveRelay(peer.url, "secret")
            config.region = "CA"
            listener.onNotificationPosted(notification("Earthquake alert", "Shaking expected"))
            waitFor("delivery") { eventsOf("relay").isNotEmpty() }
            listener.onNotificationPosted(notification("Earthquake alert", "Shaking expected"))

            assertEquals(listOf("Bearer secret"), peer.authorizations)
            val body = peer.bodies.single()
            assertEquals(QuakeEvent("notification", "Earthquake alert", "Shaking expected", emptyList()).id, body.getString("id"))
            assertEquals("notification", body.getString("source"))
            assertEquals("Earthquake alert", body.getString("title"))
            assertEquals("Shaking expected", body.getString("detail"))
            assertTrue(body.getLong("captured_at_ms") > 0)
            assertEquals(BuildConfigLite.VERSION, body.getString("app_version"))
            assertEquals(config.deviceId, body.getString("device_id"))
            assertEquals("CA", body.getString("region"))
            assertEquals(LocationTracker.STATUS_NONE, body.getJSONObject("location").getString("status"))
            assertEquals("com.google.android.gms", body.getJSONObject("meta").getString("package"))
            assertEquals(1, eventsOf("dedup").size)
            assertEquals(2, eventsOf("gms_notification").size)
        }
    }

    @Test
    fun onlyGmsNotificationsAreLoggedAndOnlyQuakeOnesRelayed() {
        RelayPeer().use { peer ->
            Config(app).saveRelay(peer.url, "secret")
            listener.onNotificationPosted(notification("Earthquake alert", "Shaking expected", pkg = "com.example.news"))
            listener.onNotificationPosted(notification("Backup complete", "Photos are saved"))

            assertEquals(listOf("Backup complete"), eventsOf("gms_notification").map { it.getString("title") })
            assertTrue(eventsOf("captured").isEmpty())
            assertTrue(peer.bodies.isEmpty())
        }
    }

    @Test
    fun alertIsLoggedButNotSentWithoutRelayUrl() {
        listener.onNotificationPosted(notification("Seismic activity", "Test alert"))

        assertTrue(eventsOf("captured").single().getBoolean("is_test"))
        assertEquals("unconfigured", eventsOf("relay_skipped").single().getString("reason"))
    }
}
