package com.quadatia.quakeproxy

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A relay peer on 127.0.0.1 that records each POST and answers with [answer]'s status. */
class RelayPeer(private val answer: (JSONObject) -> Int = { 200 }) : AutoCloseable {
    val bodies = CopyOnWriteArrayList<JSONObject>()
    val authorizations = CopyOnWriteArrayList<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            bodies.add(body)
            authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
            val status = answer(body)
            val reply = (if (status == 422) """{"error":"bad record"}""" else "{}").toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}/alerts"

    override fun close() = server.stop(0)
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** The evidence log, one object per line. */
fun events(): List<JSONObject> =
    File(app.filesDir, "events.jsonl").takeIf { it.exists() }?.readLines()?.map(::JSONObject).orEmpty()

fun eventsOf(type: String): List<JSONObject> = events().filter { it.getString("type") == type }.map { it.getJSONObject("data") }

fun pendingFile() = File(app.filesDir, "pending.jsonl")

fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue("timed out waiting for $what", condition())
}

fun notification(title: String, text: String, pkg: String = "com.google.android.gms"): StatusBarNotification {
    val notification = Notification.Builder(app, "alerts")
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(title)
        .setContentText(text)
        .build()
    @Suppress("DEPRECATION")
    return StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
}

/** A queued record as Relay writes it, under an old device id. */
fun queuedRecord(title: String, capturedAtMs: Long = System.currentTimeMillis()): String =
    QuakeEvent("notification", title, "detail", emptyList(), capturedAtMs)
        .toJson("old-device", "", JSONObject().put("status", "none")).toString()

/**
 * Taps Allow location and answers the permission screen as the user's Allow does, through the
 * activity result that Android delivers; returns the permissions asked for.
 */
fun allowLocation(activity: Activity): List<String> {
    activity.requireViewById<View>(R.id.allow_location).performClick()
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(app).grantPermissions(*names)
    shadowOf(activity).receiveResult(
        request,
        Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
    )
    return names.toList()
}

fun grantLocation() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION
)

fun locationManager(): LocationManager = app.getSystemService(LocationManager::class.java)!!

/** Hands a network fix to the registered listeners, which run on the main looper. */
fun deliverNetworkFix(lat: Double, lon: Double, ertNanos: Long = SystemClock.elapsedRealtimeNanos()) {
    shadowOf(locationManager()).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 1500f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = ertNanos
    })
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Robolectric keeps one class loader across tests, so the app's singletons outlive each test's
 * application. This brings them back to a new process's state.
 */
fun newProcess() {
    val initial = mapOf(
        "appContext" to null, "started" to false, "requested" to false, "fix" to null,
        "permissionGranted" to false, "locationEnabled" to false, "availabilityKnown" to false,
        "strategy" to LocationTracker.STRATEGY_NETWORK, "lastError" to "", "modeReceiverRegistered" to false,
    )
    for ((name, value) in initial) {
        LocationTracker::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    (LocationTracker::class.java.getDeclaredField("loggedFixes").apply { isAccessible = true }
        .get(null) as MutableSet<*>).clear()
    (Relay::class.java.getDeclaredField("recentIds").apply { isAccessible = true }
        .get(Relay) as MutableCollection<*>).clear()
}
