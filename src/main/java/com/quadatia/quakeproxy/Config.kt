package com.quadatia.quakeproxy

import android.content.Context
import java.util.UUID

/** The app's settings, relay identity and last location fix, kept in one SharedPreferences file. */
class Config(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val relayUrl: String get() = prefs.getString(KEY_RELAY_URL, "").orEmpty()
    val relayToken: String get() = prefs.getString(KEY_RELAY_TOKEN, "").orEmpty()

    var region: String
        get() = prefs.getString(KEY_REGION, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_REGION, value).apply()

    /** Relay delivers only once a relay URL is set. */
    val isConfigured: Boolean get() = relayUrl.isNotEmpty()

    /** Enrolled while a token is set. */
    val isEnrolled: Boolean get() = relayToken.isNotEmpty()

    /** Goes up by one with each save that changes the relay URL or token: a new enrollment. */
    val enrollmentGeneration: Int get() = prefs.getInt(KEY_GENERATION, 0)

    fun saveRelay(url: String, token: String) {
        if (url == relayUrl && token == relayToken) return
        prefs.edit()
            .putString(KEY_RELAY_URL, url)
            .putString(KEY_RELAY_TOKEN, token)
            .putInt(KEY_GENERATION, enrollmentGeneration + 1)
            .apply()
    }

    /** A random id made on first use and kept; the lock keeps two threads from making two. */
    val deviceId: String
        get() = synchronized(Companion) {
            prefs.getString(KEY_DEVICE_ID, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
        }

    var locationStrategy: String
        get() = prefs.getString(KEY_STRATEGY, null) ?: LocationTracker.STRATEGY_NETWORK
        set(value) = prefs.edit().putString(KEY_STRATEGY, value).apply()

    /** When on, LocationTracker logs each fix. */
    var locationLog: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_LOG, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCATION_LOG, value).apply()

    // Doubles are kept as their raw bits so they read back unchanged.
    fun saveLocationFix(
        lat: Double,
        lon: Double,
        accuracyM: Float,
        ertNanos: Long,
        wallMs: Long,
        bootRefMs: Long,
        provider: String
    ) {
        prefs.edit()
            .putLong(KEY_FIX_LAT, lat.toRawBits())
            .putLong(KEY_FIX_LON, lon.toRawBits())
            .putFloat(KEY_FIX_ACCURACY, accuracyM)
            .putLong(KEY_FIX_ERT, ertNanos)
            .putLong(KEY_FIX_WALL, wallMs)
            .putLong(KEY_FIX_BOOT_REF, bootRefMs)
            .putString(KEY_FIX_PROVIDER, provider)
            .apply()
    }

    val hasLocationFix: Boolean get() = prefs.contains(KEY_FIX_LAT)
    val locationFixLat: Double get() = Double.fromBits(prefs.getLong(KEY_FIX_LAT, 0L))
    val locationFixLon: Double get() = Double.fromBits(prefs.getLong(KEY_FIX_LON, 0L))
    val locationFixAccuracyM: Float get() = prefs.getFloat(KEY_FIX_ACCURACY, -1f)
    val locationFixErtNanos: Long get() = prefs.getLong(KEY_FIX_ERT, 0L)
    val locationFixWallMs: Long get() = prefs.getLong(KEY_FIX_WALL, 0L)
    val locationFixBootRefMs: Long get() = prefs.getLong(KEY_FIX_BOOT_REF, 0L)
    val locationFixProvider: String get() = prefs.getString(KEY_FIX_PROVIDER, "?") ?: "?"

    private companion object {
        const val PREFS = "quakeproxy"
        const val KEY_RELAY_URL = "relay_url"
        const val KEY_RELAY_TOKEN = "relay_token"
        const val KEY_REGION = "region"
        const val KEY_GENERATION = "enrollment_generation"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_STRATEGY = "location_strategy"
        const val KEY_LOCATION_LOG = "location_log"
        const val KEY_FIX_LAT = "fix_lat"
        const val KEY_FIX_LON = "fix_lon"
        const val KEY_FIX_ACCURACY = "fix_accuracy_m"
        const val KEY_FIX_ERT = "fix_ert_nanos"
        const val KEY_FIX_WALL = "fix_wall_ms"
        const val KEY_FIX_BOOT_REF = "fix_boot_ref_ms"
        const val KEY_FIX_PROVIDER = "fix_provider"
    }
}
