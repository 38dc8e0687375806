package com.quadatia.quakeproxy

import android.Manifest
import android.provider.Settings
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun savedSettingsLandInConfigAndAllowedLocationStartsForegroundService() {
        Config(app).saveRelay("http://127.0.0.1:1/old", "old-token")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = activity.requireViewById<EditText>(R.id.relay_url)
        assertEquals("http://127.0.0.1:1/old", url.text.toString())

        url.setText("http://127.0.0.1:8787/alerts")
        activity.requireViewById<EditText>(R.id.region).setText("CA")
        activity.requireViewById<RadioGroup>(R.id.strategy).check(R.id.strategy_foreground)
        activity.requireViewById<CheckBox>(R.id.location_log).isChecked = true
        activity.requireViewById<TextView>(R.id.save).performClick()
        activity.requireViewById<TextView>(R.id.save).performClick()

        val config = Config(app)
        assertEquals("http://127.0.0.1:8787/alerts", config.relayUrl)
        assertEquals("old-token", config.relayToken)
        assertEquals("CA", config.region)
        assertEquals(LocationTracker.STRATEGY_FOREGROUND, config.locationStrategy)
        assertTrue(config.locationLog)
        assertEquals(2, config.enrollmentGeneration)
        assertNull(shadowOf(app).nextStartedService)

        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), allowLocation(activity))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), allowLocation(activity))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val status = activity.requireViewById<TextView>(R.id.status).text.toString()
        assertTrue(status, status.startsWith("location=none strategy=foreground") && status.endsWith("pending: 0"))

        activity.requireViewById<TextView>(R.id.notification_access).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
