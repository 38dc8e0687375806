package com.quadatia.quakeproxy

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Forwards event JSON to the relay. Reliability: 6 attempts with backoff. Every
 * transmit outcome is appended to the evidence log and Telemetry. After the backoff
 * is exhausted the record is PERSISTED to a queue and drained later by [drainQueue]
 * -- not an endless foreground retry loop. Dedup suppresses identical ids over a
 * short window so the same event can't be reported twice.
 */
object Relay {
    private const val TAG = "QuakeProxy"
    private const val QUEUE = "pending.jsonl"

    // Set while a drain worker owns pending.jsonl.
    @Volatile private var draining = false

    /**
     * 6 h = 6 × 60 × 60 × 1000 = 21,600,000 ms; queued records captured longer ago than this are
     * dropped at drain time instead of posted.
     */
    private const val MAX_AGE_MS = 6 * 60 * 60 * 1000L // 6h
    /**
     * One worker thread runs deliveries and drains in submission order, so a delivery sleeping
     * through its backoff (up to 31 s) holds back everything queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Entries are appended with the current time, so the deque stays ordered oldest-first and
     * eviction only needs to look at the front.
     */
    private val recentIds = ArrayDeque<Pair<String, Long>>()

    // Suppress repeats of the same event id within [windowMs]. Entries older than
    // the window are evicted on each call, so the set stays tiny and never grows.
    private fun isDuplicate(id: String, windowMs: Long = 120_000L): Boolean = synchronized(this) {
        val now = System.currentTimeMillis()
        // Strict ">" keeps an entry whose age equals the window exactly; it is evicted on a later
        // call.
        while (recentIds.isNotEmpty() && now - recentIds.first().second > windowMs) {
            recentIds.removeFirst()
        }
        if (recentIds.any { it.first == id }) {
            true
        } else {
            recentIds.addLast(id to now)
            false
        }
    }

    fun send(ctx: Context, ev: QuakeEvent) {
        val config = Config(ctx)
        val json = ev.toJson(config.deviceId, config.region, LocationTracker.snapshot())
        // Raw capture ALWAYS goes to the local evidence log first.
        EventLog.append(ctx, "captured", json.toString())

        // Dedup: a repeat id within the window is fully suppressed (no relay POST,
        // no queue write) -- it's logged and dropped.
        if (isDuplicate(ev.id)) {
            EventLog.append(ctx, "dedup", "{\"id\":\"${ev.id}\"}")
            return
        }

        if (!config.isConfigured) {
            EventLog.append(ctx, "relay_skipped", "{\"reason\":\"unconfigured\"}")
            return
        }
        // Delivery is asynchronous, so the telemetry below measures capture to scheduling, not to
        // the POST finishing.
        executor.execute { deliver(ctx, config, ev, json) }
        Telemetry.record(
            "capture",
            "source" to ev.source,
            "test" to ev.isTest,
            "capture_to_post_ms" to (System.currentTimeMillis() - ev.capturedAtMs),
        )
    }

    private fun deliver(ctx: Context, config: Config, ev: QuakeEvent, json: JSONObject) {
        val identity = RelayIdentity.of(config)
        // Six attempts, the first immediate; sleeps add up to 1 + 2 + 4 + 8 + 16 = 31 s before the
        // last one.
        val backoff = longArrayOf(0, 1000, 2000, 4000, 8000, 16000)
        for (i in backoff.indices) {
            if (backoff[i] > 0) Thread.sleep(backoff[i])
            val t0 = System.currentTimeMillis()
            try {
                val code = post(identity, ev, json)
                val ms = System.currentTimeMillis() - t0
                EventLog.append(ctx, "relay", "{\"id\":\"${ev.id}\",\"attempt\":$i,\"status\":$code,\"ms\":$ms}")
                // A non-2xx status is logged and retried like an exception, not treated as final.
                if (code in 200..299) {
                    Telemetry.record("relay_result", "status" to code, "attempt" to i, "queued" to false)
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "relay attempt $i failed", e)
                EventLog.append(
                    ctx,
                    "relay_error",
                    "{\"id\":\"${ev.id}\",\"attempt\":$i,\"status\":0,\"error\":${JSONObject.quote(e.toString())}}",
                )
            }
        }
        // Exhausted: persist so a later drain can deliver it. Not an endless retry.
        enqueue(ctx, json)
        // "attempt" equals backoff.size (6) here, one past the last attempt index, marking that
        // every attempt was used.
        Telemetry.record("relay_result", "status" to 0, "attempt" to backoff.size, "queued" to true)
    }

    /**
     * Locks on the Relay object, the same monitor as the synchronized(this) blocks, so appends
     * never interleave with the drain's snapshot or rewrite.
     */
    @Synchronized
    private fun enqueue(ctx: Context, json: JSONObject) {
        // One JSON object per line; org.json escapes newlines inside strings, so a record never
        // spans lines.
        File(ctx.filesDir, QUEUE).appendText(json.toString() + "\n")
        EventLog.append(ctx, "queued", "{\"id\":\"${json.optString("id")}\",\"pending\":${pendingCount(ctx)}}")
    }

    @Synchronized
    fun pendingCount(ctx: Context): Int {
        val f = File(ctx.filesDir, QUEUE)
        return if (f.exists()) f.readLines().count { it.isNotBlank() } else 0
    }

    /** Drains the pending queue in the background. Records that fail stay queued for the next drain. */
    fun drainQueue(ctx: Context) {
        val f = File(ctx.filesDir, QUEUE)
        // synchronized is inline, so this return leaves drainQueue when the file is absent.
        val lines = synchronized(this) { if (f.exists()) f.readLines().filter { it.isNotBlank() } else return }
        if (lines.isEmpty()) return
        val config = Config(ctx)
        if (!config.isConfigured) return
        synchronized(this) {
            // Check and set happen under one lock so two callers can't both start a worker; the
            // finally below clears the flag even if the drain throws.
            if (draining) return // At most one drain worker may mutate pending.jsonl.
            draining = true
        }
        executor.execute {
            try {
                // Read again on the worker: a delivery ahead of it may have queued a record since.
                drainLines(ctx, RelayIdentity.of(config), f, synchronized(this) { f.readLines().filter { it.isNotBlank() } })
            } finally {
                draining = false
            }
        }
    }

    private fun drainLines(
        ctx: Context,
        identity: RelayIdentity,
        f: File,
        lines: List<String>,
    ) {
        val remaining = ArrayList<String>()
        for (line in lines) {
            val json = try {
                JSONObject(line)
            } catch (_: Exception) {
                // Unparseable lines are not written back, so the rewrite drops them silently.
                continue // can't parse, drop rather than wedge the queue
            }
            // A record without captured_at_ms reads as 0, so it always counts as expired.
            if (System.currentTimeMillis() - json.optLong("captured_at_ms") > MAX_AGE_MS) {
                EventLog.append(ctx, "queue_expired", "{\"id\":\"${json.optString("id")}\"}")
                continue
            }
            // Mutates json in place, so a record kept for later is saved with the current identity
            // fields.
            reidentify(json, identity)
            val event = QuakeEvent(
                json.optString("source"),
                json.optString("title"),
                json.optString("detail"),
                emptyList(),
                json.optLong("captured_at_ms"),
            )
            // Stays 0 when post throws, which counts as non-2xx and keeps the record.
            var code = 0
            val sink = StringBuilder()
            try {
                code = post(identity, event, json, sink)
            } catch (_: Exception) {
            }
            if (code == 422) {
                val currentGeneration = Config(ctx).enrollmentGeneration
                if (currentGeneration != identity.generation) {
                    // Enrollment changed since the identity was taken: keep the record
                    // for a drain under the new identity.
                    EventLog.append(
                        ctx,
                        "queue_requeued",
                        "{\"id\":\"${event.id}\",\"status\":$code,\"reason\":\"enrollment_changed\"," +
                            "\"generation\":${identity.generation},\"current\":$currentGeneration}",
                    )
                    remaining.add(json.toString())
                    continue
                }
                // Permanent rejection: stop retrying it, but surface the loss
                // instead of dropping silently.
                EventLog.append(
                    ctx,
                    "queue_rejected",
                    "{\"id\":\"${event.id}\",\"status\":$code,\"error\":${JSONObject.quote(sink.toString())}}",
                )
                continue
            }
            // Logged for every non-422 outcome, successes included.
            EventLog.append(ctx, "relay_retry", "{\"id\":\"${event.id}\",\"status\":$code}")
            if (code !in 200..299) remaining.add(json.toString()) // keep for the next drain
        }
        synchronized(this) {
            // Replaces the whole file with the kept records; an empty list truncates it to empty.
            f.writeText(if (remaining.isEmpty()) "" else remaining.joinToString("\n") + "\n")
        }
    }

    // Rewrites the identity fields of a queued record to match [identity]; enrolled-only
    // fields are removed when not enrolled.
    private fun reidentify(json: JSONObject, identity: RelayIdentity) {
        json.put("app_version", identity.appVersion)
        if (identity.enrolled) {
            json.put("device_id", identity.deviceId)
        } else {
            json.remove("device_id")
        }
        if (identity.enrolled && identity.region.isNotEmpty()) {
            json.put("region", identity.region)
            return
        }
        json.remove("region")
    }

    private fun post(
        identity: RelayIdentity,
        ev: QuakeEvent,
        json: JSONObject,
        errorSink: StringBuilder? = null,
    ): Int {
        val conn = (URL(identity.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 10000
            doOutput = true
            if (identity.token.isNotEmpty()) {
                // Bearer header carries auth; the body stays clean of secrets.
                // Omitted when no token is configured.
                setRequestProperty("Authorization", "Bearer ${identity.token}")
            }
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val body = json.toString().toByteArray(Charsets.UTF_8)
        try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Only the drain passes a sink; deliver never reads the error body.
            if (errorSink != null && code !in 200..299) errorSink.append(apiError(conn))
            return code
        } finally {
            conn.disconnect()
        }
    }

    private fun apiError(conn: HttpURLConnection): String = try {
        val text = conn.errorStream
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        // A non-JSON body makes JSONObject throw, giving ""; JSON without "error" falls back to
        // the raw text, capped at 160 chars.
        if (text.isBlank()) "" else JSONObject(text).optString("error", text).take(160)
    } catch (_: Exception) {
        ""
    }
}
