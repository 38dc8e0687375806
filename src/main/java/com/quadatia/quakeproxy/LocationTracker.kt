/*
 * Keeps one process-wide record of the device's latest coarse fix and reports it as a status, a
 * rounded cell, an age and an accuracy bucket. start, restart, onTick and the mode-change receiver
 * refresh permission and location-mode flags, then register passive and network listeners, the
 * foreground service or both, depending on the configured strategy. Listener callbacks and
 * lastKnownLocation polls all feed onFix, which keeps the freshest fix, persists it and optionally
 * logs it. The public entry points and onModeChanged take the object lock; the readers snapshot,
 * status and summaryLine read @Volatile fields without it. start or onTick must run first, because
 * fixes are dropped while appContext is null.
 */
package com.quadatia.quakeproxy

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import kotlin.math.abs

/**
 * Coarse location source. Keeps the latest fix in memory and persists it through
 * [Config.saveLocationFix]. Strategy comes from [Config.locationStrategy]:
 *
 * - `network` (fallback): passive provider updates plus a network-provider request at most
 *   every [NETWORK_INTERVAL_MS];
 * - `foreground`: the [LocationService] foreground service runs alongside the network request;
 *   fixes feed through this tracker's listeners;
 * - `passive`: a passive listener only (API 31+); below that it behaves like `network`.
 *
 * Same-boot fix ages use elapsedRealtimeNanos; across boots the wall-clock time of the fix
 * is used. Boots are told apart by the wall-to-elapsed offset, within [BOOT_REF_SLACK_MS].
 */
object LocationTracker {
    /**
     * These are checked in a fixed order in snapshot and status: unknown availability gives none,
     * then missing permission gives denied, then location off gives off, and only then does the
     * fix decide between ok and none.
     */
    const val STATUS_OK = "ok"
    const val STATUS_DENIED = "denied"
    const val STATUS_OFF = "off"
    const val STATUS_NONE = "none"

    const val STRATEGY_NETWORK = "network"
    const val STRATEGY_FOREGROUND = "foreground"
    const val STRATEGY_PASSIVE = "passive"

    /**
     * Five minutes is the minimum time between network-provider updates; the minimum distance
     * passed with it is 0, so time alone throttles.
     */
    private const val NETWORK_INTERVAL_MS = 300_000L
    /**
     * Boot references within 60 s of each other count as the same boot, so small wall-clock
     * adjustments do not make a fix look as if it came from another boot.
     */
    private const val BOOT_REF_SLACK_MS = 60_000L

    /**
     * ertNanos is the fix's elapsedRealtime, wallMs the estimated wall time of the fix, and
     * bootRefMs the wall time minus elapsedRealtime when it was taken; accuracyM is -1 when
     * unknown.
     */
    private data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracyM: Float,
        val ertNanos: Long,
        val wallMs: Long,
        val bootRefMs: Long,
        val provider: String
    )

    /**
     * Each provider returning a location is passed to onFix in turn; with equal ertNanos the later
     * one replaces, because onFix compares with >=.
     */
    private val LAST_KNOWN_PROVIDERS = listOf(
        LocationManager.FUSED_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
    )

    /**
     * Set by every public entry point that receives a Context; onFix, removeNetwork and the
     * summary status fields need it.
     */
    private var appContext: Context? = null
    private var started = false
    /**
     * True once applyStrategy got past the permission check; stopUpdates clears it, and onTick
     * re-applies the strategy while it is false.
     */
    private var requested = false

    /**
     * Written under the object lock or from main-looper callbacks, and read without the lock by
     * the reporting methods.
     */
    @Volatile private var fix: Fix? = null
    @Volatile private var permissionGranted = false
    @Volatile private var locationEnabled = false
    @Volatile private var availabilityKnown = false
    @Volatile private var strategy = STRATEGY_NETWORK
    /**
     * Holds the text of the latest request or service failure; summaryLine appends it whenever it
     * is non-empty.
     */
    @Volatile private var lastError = ""

    // Fix lines already sifted this process: PASSIVE and active listeners can deliver the same
    // cached fix several times in a row; each distinct fix is logged once.
    private val loggedFixes = LinkedHashSet<String>()

    /** Current status with the coarsened cell, age and accuracy when a fix can be aged. */
    fun snapshot(): JSONObject {
        val obj = JSONObject()
        val f = fix
        val st = when {
            !availabilityKnown -> STATUS_NONE
            !permissionGranted -> STATUS_DENIED
            !locationEnabled -> STATUS_OFF
            f != null -> STATUS_OK
            else -> STATUS_NONE
        }
        if (st == STATUS_OK && f != null) {
            // A fix whose age cannot be computed, such as one whose wall time lies ahead of the
            // current clock, is reported as none with no cell.
            val age = ageSeconds(f) ?: return obj.put("status", STATUS_NONE)
            obj.put("status", STATUS_OK)
            // Only the rounded cell is reported here, never the stored coordinates.
            obj.put("cell", JSONObject().put("lat", cell(f.lat)).put("lon", cell(f.lon)))
            obj.put("age_s", age)
            accuracyKm(f.accuracyM)?.let { obj.put("accuracy_km", it) }
            return obj
        }
        return obj.put("status", st)
    }

    fun status(): String = when {
        !availabilityKnown -> STATUS_NONE
        !permissionGranted -> STATUS_DENIED
        !locationEnabled -> STATUS_OFF
        // A null fix also yields null here, so a missing fix and an unageable fix both give none.
        fix?.let { ageSeconds(it) } == null -> STATUS_NONE
        else -> STATUS_OK
    }

    @Synchronized
    fun start(context: Context) {
        // Later calls return at once; restart is the way to re-read the strategy.
        if (started) return
        val app = context.applicationContext
        appContext = app
        started = true
        strategy = Config(app).locationStrategy
        // The saved fix is restored first, then permission and mode flags are refreshed, because
        // applyStrategy reads permissionGranted.
        restore(app)
        refreshAvailability(app)
        registerModeReceiver(app)
        applyStrategy(app)
        EventLog.append(app, "location", summaryJson())
    }

    /**
     * Re-reads the strategy and re-requests updates without touching the last-known fix.
     */
    @Synchronized
    fun restart(context: Context) {
        val app = context.applicationContext
        appContext = app
        if (!started) {
            start(app)
            return
        }
        // Everything is torn down first, so switching away from foreground leaves no service or
        // stale listener behind.
        stopUpdates(app)
        strategy = Config(app).locationStrategy
        refreshAvailability(app)
        applyStrategy(app)
        EventLog.append(app, "location", summaryJson())
    }

    /**
     * Periodic tick: re-applies the strategy if updates never got going, keeps the foreground
     * service up under the foreground strategy and polls lastKnownLocation on every provider.
     */
    @Synchronized
    fun onTick(context: Context) {
        val app = context.applicationContext
        appContext = app
        if (!started) {
            start(app)
            return
        }
        refreshAvailability(app)
        when {
            !permissionGranted -> pollLastKnown(app)
            // Retries the full strategy when an earlier attempt stopped at the permission check,
            // for example after permission is granted later.
            !requested -> applyStrategy(app)
            else -> {
                // The start is reissued on every tick, so a stopped service is brought back.
                if (strategy == STRATEGY_FOREGROUND) startForegroundService(app)
                pollLastKnown(app)
            }
        }
    }

    /** Requests network updates once the [LocationService] foreground service has started. */
    @Synchronized
    fun onForegroundServiceStarted(context: Context) {
        val app = context.applicationContext
        appContext = app
        // The network request is sent only when permission is granted; otherwise the service runs
        // without it.
        if (permissionGranted) requestNetwork(app)
    }

    @Synchronized
    fun refreshAvailability(context: Context) {
        val app = context.applicationContext
        // Both permissions are required, so coarse permission without background permission counts
        // as denied.
        permissionGranted = granted(app, Manifest.permission.ACCESS_COARSE_LOCATION) &&
            granted(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // A missing LocationManager or any exception while reading the mode counts as location
        // off.
        locationEnabled = try {
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            lm?.isLocationEnabled ?: false
        } catch (e: Exception) {
            false
        }
        // From here on, status can report something other than none.
        availabilityKnown = true
    }

    fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs the same check as refreshAvailability but leaves the cached flags unchanged.
     */
    fun backgroundLocationGranted(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    // ---- strategy wiring ----

    private fun applyStrategy(context: Context) {
        val app = context.applicationContext
        if (!permissionGranted) {
            // Not granted (or revoked): drop all listeners and the service.
            stopUpdates(app)
            return
        }

        // Passive observer stays on under every strategy.
        requestPassive(app)

        when (strategy) {
            // Below API 31 the passive strategy falls back to a plain network request, with no
            // service.
            STRATEGY_PASSIVE -> if (passiveAvailable()) {
                // No active request: drop a network request left running by an earlier
                // fallback or strategy.
                removeNetwork()
                stopForegroundService(app)
            } else {
                stopForegroundService(app)
                requestNetwork(app)
            }
            STRATEGY_FOREGROUND -> {
                startForegroundService(app)
                requestNetwork(app)
            }
            else -> {
                // Plain network request, no service.
                stopForegroundService(app)
                requestNetwork(app)
            }
        }
        // request records failures in lastError instead of throwing, so this flag is set even when
        // a provider was missing.
        requested = true
        // Seeds a fix at once from cached locations instead of waiting for the first update.
        pollLastKnown(app)
    }

    private fun requestPassive(context: Context) {
        if (!passiveAvailable()) return
        // A minimum time of 0 on the passive provider delivers whatever location updates other
        // requests produce.
        request(context, LocationManager.PASSIVE_PROVIDER, 0L, passiveListener)
    }

    private fun passiveAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // ---- listeners ----

    private fun requestNetwork(context: Context) {
        request(context, LocationManager.NETWORK_PROVIDER, NETWORK_INTERVAL_MS, networkListener)
    }

    /**
     * The tag passed to onFix only ends up in the location_fix log.
     */
    private val passiveListener = LocationListener { onFix(it, "passive") }
    private val networkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location, "network")
    }

    private val modeReceiver = object : BroadcastReceiver() {
        // Prefers the stored application context over the one given with the broadcast.
        override fun onReceive(context: Context, intent: Intent) = onModeChanged(appContext ?: context.applicationContext)
    }
    private var modeReceiverRegistered = false

    private fun request(context: Context, provider: String, minTimeMs: Long, listener: LocationListener) {
        // Without a LocationManager the request is skipped silently and lastError is left
        // unchanged.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            if (!lm.allProviders.contains(provider)) {
                lastError = "no $provider provider"
                return
            }
            // Callbacks run on the main looper, so onFix is called on the main thread.
            lm.requestLocationUpdates(provider, minTimeMs, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            lastError = "SecurityException on $provider"
            // JSONObject.quote escapes the exception text so the hand-built JSON stays valid.
            EventLog.append(context, "location_error", """{"provider":"$provider","error":${JSONObject.quote(e.toString())}}""")
        } catch (e: Exception) {
            lastError = e.toString().take(80)
            EventLog.append(context, "location_error", """{"provider":"$provider","error":${JSONObject.quote(e.toString())}}""")
        }
    }

    private fun removeNetwork() {
        // Before start has set appContext, there is nothing to remove and the call returns.
        val app = appContext ?: return
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try { lm.removeUpdates(networkListener) } catch (e: Exception) {}
    }

    private fun stopUpdates(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm != null) {
            try { lm.removeUpdates(passiveListener) } catch (e: Exception) {}
            try { lm.removeUpdates(networkListener) } catch (e: Exception) {}
        }
        // Clearing this makes the next onTick re-apply the strategy.
        requested = false
        stopForegroundService(context)
    }

    private fun startForegroundService(context: Context) {
        try {
            // If the platform refuses to start a foreground service, for example while the app is
            // in the background, the exception is caught below.
            context.startForegroundService(Intent(context, LocationService::class.java))
        } catch (e: Exception) {
            // Refused: the network request still runs, so the strategy degrades to network.
            lastError = "foreground service refused"
            EventLog.append(context, "location_error",
                """{"strategy":"foreground","error":${JSONObject.quote(e.toString())},"fallback":"network"}""")
        }
    }

    private fun stopForegroundService(context: Context) {
        try {
            context.stopService(Intent(context, LocationService::class.java))
        } catch (e: Exception) {}
    }

    private fun pollLastKnown(context: Context) {
        // Nothing is polled while permission is missing or location is off.
        if (!permissionGranted || !locationEnabled) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        for (provider in LAST_KNOWN_PROVIDERS) {
            try {
                if (!lm.allProviders.contains(provider)) continue
                val last = lm.getLastKnownLocation(provider) ?: continue
                onFix(last, "last_known:$provider")
            } catch (e: SecurityException) {
                // A SecurityException ends the loop for the remaining providers, while other
                // exceptions skip only the current provider.
                return
            } catch (e: Exception) {}
        }
    }

    @Synchronized
    private fun onModeChanged(app: Context) {
        refreshAvailability(app)
        // Turning location off only refreshes the flags; the listeners stay registered until a
        // later apply or stop.
        if (permissionGranted && locationEnabled) applyStrategy(app)
        EventLog.append(app, "location", """{"event":"mode_changed","status":${JSONObject.quote(status())}}""")
    }

    private fun registerModeReceiver(context: Context) {
        if (modeReceiverRegistered) return
        try {
            val filter = IntentFilter(LocationManager.MODE_CHANGED_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered as not exported.
                context.registerReceiver(modeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(modeReceiver, filter)
            }
            // The flag is set only after a successful registration; failures are swallowed,
            // leaving it false.
            modeReceiverRegistered = true
        } catch (e: Exception) {}
    }

    // ---- fix handling ----

    private fun onFix(loc: Location, source: String) {
        // Fixes arriving before any entry point has set appContext are dropped, not stored.
        val app = appContext ?: return
        val candidate = toFix(loc) ?: return
        val current = fix
        // Freshest by same-boot elapsedRealtime only. Fixes from different boots are
        // unrankable on the monotonic clock, so a fix from another boot always replaces.
        if (current == null || !sameBoot(current.bootRefMs, candidate.bootRefMs) ||
            candidate.ertNanos >= current.ertNanos
        ) {
            fix = candidate
            Config(app).saveLocationFix(
                candidate.lat, candidate.lon, candidate.accuracyM, candidate.ertNanos,
                candidate.wallMs, candidate.bootRefMs, candidate.provider
            )
        }
        // Every valid candidate is offered to the log, even one that did not replace the stored
        // fix.
        logFix(app, candidate, source)
    }

    /** Sanity-checked conversion of a platform fix; null for a fix never stored or logged. */
    private fun toFix(loc: Location): Fix? {
        val lat = loc.latitude
        val lon = loc.longitude
        // NaN or out-of-range coordinates are rejected before anything else is computed.
        if (lat.isNaN() || lon.isNaN() || abs(lat) > 90.0 || abs(lon) > 180.0) return null
        // 0,0 is treated as a bogus fix.
        if (lat == 0.0 && lon == 0.0) return null
        val ert = loc.elapsedRealtimeNanos
        val now = SystemClock.elapsedRealtimeNanos()
        // The fix's age comes from the monotonic clock, clamped at 0 for timestamps ahead of now;
        // a fix 30 s old at wall time W gets wallMs W−30000.
        val age = (now - ert).coerceAtLeast(0L) / 1_000_000L
        val wall = System.currentTimeMillis()
        return Fix(
            lat = lat,
            lon = lon,
            accuracyM = if (loc.hasAccuracy() && loc.accuracy > 0f) loc.accuracy else -1f,
            ertNanos = ert,
            wallMs = wall - age,
            bootRefMs = wall - SystemClock.elapsedRealtime(),
            provider = loc.provider ?: "?"
        )
    }

    private fun restore(context: Context) {
        val c = Config(context)
        // With no saved fix, fix stays null and status reports none until a fix arrives.
        if (!c.hasLocationFix) return
        fix = Fix(
            c.locationFixLat, c.locationFixLon, c.locationFixAccuracyM,
            c.locationFixErtNanos, c.locationFixWallMs, c.locationFixBootRefMs, c.locationFixProvider
        )
    }

    /**
     * Age of [f] in seconds: same-boot fixes read the monotonic clock directly; otherwise the
     * wall-clock age is used. Null when neither gives a non-negative age.
     */
    private fun ageSeconds(f: Fix): Long? {
        // The current boot reference is computed the same way as in toFix, so it can be compared
        // directly.
        val bootRef = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        if (sameBoot(f.bootRefMs, bootRef)) {
            val nanos = SystemClock.elapsedRealtimeNanos() - f.ertNanos
            // A negative difference, where the fix's clock lies ahead of now, falls through to the
            // wall-clock age.
            if (nanos >= 0) return nanos / 1_000_000_000L
        }
        val wallAge = System.currentTimeMillis() - f.wallMs
        // Example: a fix with wallMs 10_000 and a current wall time of 7_000 gives −3000, so the
        // result is null.
        return if (wallAge >= 0) wallAge / 1000L else null
    }

    /**
     * Example: references 1_000_000 and 1_045_000 differ by 45 s and count as the same boot; a 120
     * s difference does not.
     */
    private fun sameBoot(a: Long, b: Long): Boolean = abs(a - b) <= BOOT_REF_SLACK_MS

    // ---- privacy coarsening ----

    /** 2-decimal-degree cell. */
    fun cell(v: Double): Double {
        // Example: 12.3456 × 100 = 1234.56, which rounds to 1235, giving 12.35, a cell about a
        // kilometre across in latitude.
        val r = Math.round(v * 100.0) / 100.0
        return if (r == 0.0) 0.0 else r  // kills -0.0 after rounding small negatives
    }

    /** Accuracy rounded up to a 1 km bucket; null when none is known. */
    fun accuracyKm(accuracyM: Float): Int? =
        if (accuracyM > 0f) kotlin.math.ceil(accuracyM / 1000.0).toInt().coerceAtLeast(1) else null

    // ---- logging ----

    private fun logFix(context: Context, f: Fix, source: String) {
        // Fix logging only happens when the configuration enables it.
        if (!Config(context).locationLog) return
        // Copies of one fix share provider, boot bucket and ertNanos, so passive and network
        // deliveries of it collapse to one entry; the boot reference is bucketed into 60 s steps.
        val fingerprint = "${f.provider}@${f.bootRefMs / BOOT_REF_SLACK_MS}@${f.ertNanos}"
        synchronized(loggedFixes) {
            if (!loggedFixes.add(fingerprint)) return
            // Insertion order lets the oldest fingerprint be evicted once more than 512 are held.
            if (loggedFixes.size > 512) loggedFixes.remove(loggedFixes.first())
        }
        val age = ageSeconds(f)
        EventLog.append(context, "location_fix", JSONObject().apply {
            put("provider", f.provider)
            put("source", source)
            // The log entry carries the stored coordinates, not the rounded cell.
            put("lat", f.lat)
            put("lon", f.lon)
            put("accuracy_m", if (f.accuracyM > 0f) f.accuracyM.toDouble() else JSONObject.NULL)
            put("age_s", age ?: JSONObject.NULL)
            put("fix_wall_ms", f.wallMs)
            put("strategy", strategy)
            put("screen_on", screenOn(context))
        }.toString())
    }

    private fun screenOn(context: Context): Boolean =
        try {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: false
        } catch (e: Exception) {
            false
        }

    // ---- diagnostics ----

    private fun summaryJson(): String {
        // Before start, the summary carries only the strategy, with no status or log flag.
        val app = appContext ?: return """{"state":"applied","strategy":${JSONObject.quote(strategy)}}"""
        return """{"state":"applied","strategy":${JSONObject.quote(strategy)},""" +
            """"status":${JSONObject.quote(status())},"log":${Config(app).locationLog}}"""
    }

    fun summaryLine(): String {
        val st = status()
        val f = fix
        return buildString {
            append("location=$st strategy=$strategy")
            // Cell, age, accuracy and provider are added only when the status is ok.
            if (st == STATUS_OK && f != null) {
                append(" cell=${cell(f.lat)},${cell(f.lon)} age=${ageSeconds(f)}s")
                val km = accuracyKm(f.accuracyM)
                append(" accuracy=${if (km == null) "unknown" else "${km}km"}")
                append(" provider=${f.provider}")
            }
            if (lastError.isNotEmpty()) append(" last_error=$lastError")
        }
    }
}
