package com.quadatia.quakeproxy

import android.app.Notification
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun serviceGoesForegroundWithItsNotificationAndAsksForNetworkUpdates() {
        grantLocation()
        Config(app).locationStrategy = LocationTracker.STRATEGY_PASSIVE
        LocationTracker.start(app)
        val requests = { shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER) }
        assertTrue(requests().isEmpty())

        val controller = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.location_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(1, requests().size)

        controller.destroy()
        assertEquals(listOf("started", "stopped"), eventsOf("location").filter { it.has("service") }.map { it.getString("state") })
    }
}
