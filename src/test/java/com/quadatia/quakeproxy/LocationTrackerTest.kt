package com.quadatia.quakeproxy

import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    @Before
    fun setUp() = newProcess()

    private fun cell() = LocationTracker.snapshot().getJSONObject("cell").let { it.getDouble("lat") to it.getDouble("lon") }

    @Test
    fun networkFixIsCoarsenedLoggedAndRestoredInNewProcess() {
        grantLocation()
        Config(app).locationLog = true
        LocationTracker.start(app)
        deliverNetworkFix(37.7749, -122.4194)

        val snapshot = LocationTracker.snapshot()
        assertEquals(LocationTracker.STATUS_OK, snapshot.getString("status"))
        assertEquals(37.77 to -122.42, cell())
        assertEquals(2, snapshot.getInt("accuracy_km"))
        assertEquals(37.7749, eventsOf("location_fix").single().getDouble("lat"), 0.0)

        newProcess()
        for (provider in locationManager().allProviders) shadowOf(locationManager()).setLastKnownLocation(provider, null)
        LocationTracker.start(app)
        assertEquals(37.77 to -122.42, cell())
        assertTrue(LocationTracker.summaryLine().endsWith("accuracy=2km provider=network"))
    }

    @Test
    fun newerFixWinsWithinBootAndAnyFixReplacesOneFromAnotherBoot() {
        grantLocation()
        val now = System.currentTimeMillis()
        Config(app).saveLocationFix(50.0, 60.0, 900f, Long.MAX_VALUE / 2, now - 1000, now - 864_000_000L, "network")
        LocationTracker.start(app)
        assertEquals(50.0 to 60.0, cell())

        deliverNetworkFix(10.0, 20.0)
        assertEquals(10.0 to 20.0, cell())
        deliverNetworkFix(30.0, 40.0, SystemClock.elapsedRealtimeNanos() - 60_000_000_000L)
        deliverNetworkFix(0.0, 0.0)
        assertEquals(10.0 to 20.0, cell())
        assertEquals(10.0, Config(app).locationFixLat, 0.0)
    }

    @Test
    fun strategyDecidesRequestsAndServiceAndModeChangesAreFollowed() {
        val shadow = shadowOf(locationManager())
        LocationTracker.start(app)
        assertEquals(LocationTracker.STATUS_DENIED, LocationTracker.status())
        assertTrue(shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())

        grantLocation()
        LocationTracker.restart(app)
        assertEquals(1, shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
        assertNull(shadowOf(app).nextStartedService)

        Config(app).locationStrategy = LocationTracker.STRATEGY_PASSIVE
        LocationTracker.restart(app)
        assertTrue(shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
        assertEquals(1, shadow.getLocationRequests(LocationManager.PASSIVE_PROVIDER).size)

        Config(app).locationStrategy = LocationTracker.STRATEGY_FOREGROUND
        LocationTracker.restart(app)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).size)

        shadow.setLocationEnabled(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationTracker.STATUS_OFF, LocationTracker.status())
        assertEquals(LocationTracker.STATUS_OFF, eventsOf("location").last().getString("status"))
    }
}
