package com.quadatia.quakeproxy

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun failingDeliveryIsTriedSixTimesThenQueuedBesideAWaitingDrain() {
        RelayPeer { if (it.getString("title") == "earlier") 200 else 503 }.use { peer ->
            Config(app).saveRelay(peer.url, "secret")
            pendingFile().writeText(queuedRecord("earlier") + "\n")
            Relay.send(app, QuakeEvent("notification", "Earthquake alert", "Shaking", emptyList()))
            // The drain waits on the worker behind the delivery, which queues its record meanwhile.
            Relay.drainQueue(app)
            waitFor("the drain", timeoutMs = 60_000) { eventsOf("relay_retry").size == 2 }
            waitFor("the rewrite") { Relay.pendingCount(app) == 1 }

            assertEquals((0..5).toList(), eventsOf("relay").map { it.getInt("attempt") })
            assertEquals(List(6) { "Earthquake alert" } + listOf("earlier", "Earthquake alert"),
                peer.bodies.map { it.getString("title") })
            assertEquals("Earthquake alert", JSONObject(pendingFile().readLines().single()).getString("title"))
        }
    }

    @Test
    fun drainResendsUnderCurrentIdentityAndSortsOutcomes() {
        RelayPeer { mapOf("ok" to 200, "rejected" to 422)[it.getString("title")] ?: 500 }.use { peer ->
            val config = Config(app)
            config.saveRelay(peer.url, "secret")
            config.region = "CA"
            val deviceId = config.deviceId
            val sevenHoursAgo = System.currentTimeMillis() - 7 * 60 * 60 * 1000L
            pendingFile().writeText(
                listOf(queuedRecord("ok"), queuedRecord("failing"), queuedRecord("rejected"),
                    queuedRecord("expired", sevenHoursAgo), "not json").joinToString("\n") + "\n"
            )
            Relay.drainQueue(app)
            waitFor("the rewrite") { Relay.pendingCount(app) == 1 }

            assertEquals(listOf("ok", "failing", "rejected"), peer.bodies.map { it.getString("title") })
            assertTrue(peer.bodies.all { it.getString("device_id") == deviceId && it.getString("region") == "CA" })
            val kept = JSONObject(pendingFile().readLines().single())
            assertEquals("failing", kept.getString("title"))
            assertEquals(deviceId, kept.getString("device_id"))
            assertEquals(1, eventsOf("queue_expired").size)
            assertEquals("bad record", eventsOf("queue_rejected").single().getString("error"))
            assertEquals(listOf(200, 500), eventsOf("relay_retry").map { it.getInt("status") })
        }
    }

    @Test
    fun rejectionAfterEnrollmentChangeIsKept() {
        lateinit var url: String
        RelayPeer { Config(app).saveRelay(url, "new-token"); 422 }.use { peer ->
            url = peer.url
            Config(app).saveRelay(url, "old-token")
            val deviceId = Config(app).deviceId
            pendingFile().writeText(queuedRecord("rejected") + "\n")
            Relay.drainQueue(app)
            waitFor("the rewrite") { deviceId in pendingFile().readText() }

            assertEquals("rejected", JSONObject(pendingFile().readLines().single()).getString("title"))
            assertEquals("enrollment_changed", eventsOf("queue_requeued").single().getString("reason"))
            assertTrue(eventsOf("queue_rejected").isEmpty())
        }
    }
}
