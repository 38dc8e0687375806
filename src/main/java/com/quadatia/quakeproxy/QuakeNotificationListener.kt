package com.quadatia.quakeproxy

import android.app.Notification
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads Google Play services notifications, logs them, and relays the ones that
 * look like quake alerts. Requires Notification access to be enabled in Settings.
 * Watch-only: never cancels/dismisses notifications.
 */
class QuakeNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        // Uptime is whole seconds since boot, e.g. 3725400 ms gives 3725.
        EventLog.append(this, "service", """{"notification_listener":"connected","uptime_s":${SystemClock.elapsedRealtime() / 1000}}""")

        // Start heartbeat only when Notification access is actually granted
        // (when this callback fires, access has been granted).
        Heartbeat.start(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Only Google Play services notifications are considered; all others are neither logged
        // nor relayed.
        if (sbn.packageName != "com.google.android.gms") return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()

        // The channel and category lines carry a prefix, so they survive the blank filter even
        // when the value is null ("channel=null"). The list is therefore never empty, and the
        // quake match also sees those lines.
        val lines = listOf(title, text, big,
            "channel=" + sbn.notification.channelId,
            "category=" + sbn.notification.category)
            .filter { it.isNotBlank() }

        // Enriched per-notification snapshot (everything GMS puts in it + ranking state).
        // Always logged; relayed only when it looks like a quake alert.
        val enriched = buildMeta(sbn)
        val evt = QuakeEvent("notification", title, text, lines, meta = enriched)
        EventLog.append(this, "gms_notification", evt.toJson().toString())

        // If a quake word shows in any line, send the event to the relay.
        val looksQuake = lines.any { QuakeAccessibilityService.QUAKE_WORDS.containsMatchIn(it) }
        if (looksQuake) {
            // The relayed body prefers the big text and falls back to the short text when the big
            // text is empty. The logged event always uses the short text.
            Relay.send(this, QuakeEvent("notification", title, big.ifEmpty { text }, lines, meta = enriched))
        }
    }

    /**
     * Everything Android exposes about the notification — base fields, the FULL
     * extras bundle, and ranking/importance state. Each section is independently
     * guarded: one unexpected type / API hiccup self-annotates instead of
     * discarding the whole capture.
     * Extras are size-guarded so a pathological bundle can't balloon an event.
     */
    private fun buildMeta(sbn: StatusBarNotification): JSONObject {
        return try {
            buildMetaUnsafe(sbn)
        } catch (t: Throwable) {
            // The fallback keeps "kind" so the logged event still identifies as a notification
            // capture.
            JSONObject().put("kind", "notification").put("error", t.toString().take(200))
        }
    }

    private fun buildMetaUnsafe(sbn: StatusBarNotification): JSONObject {
        val n = sbn.notification
        val o = JSONObject()
        o.put("kind", "notification")

        // 1) Base notification fields.
        section(o, "base") {
            o.put("package", sbn.packageName)
            o.put("key", sbn.key)
            o.put("id", sbn.id)
            o.put("tag", sbn.tag ?: JSONObject.NULL)
            o.put("post_time_ms", sbn.postTime)
            o.put("when_ms", n.`when`)
            o.put("group", n.group ?: JSONObject.NULL)
            o.put("sort_key", n.sortKey ?: JSONObject.NULL)
            o.put("channel_id", n.channelId ?: JSONObject.NULL)
            o.put("category", n.category ?: JSONObject.NULL)
            o.put("priority", n.priority)
            o.put("flags", n.flags)
            // Infix `and` binds tighter than `!=`, so this tests (flags and mask) != 0.
            o.put("ongoing", n.flags and Notification.FLAG_ONGOING_EVENT != 0)
            o.put("insistent", n.flags and Notification.FLAG_INSISTENT != 0)
            o.put("only_alert_once", n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            o.put("no_clear", n.flags and Notification.FLAG_NO_CLEAR != 0)
            o.put("foreground_service", n.flags and Notification.FLAG_FOREGROUND_SERVICE != 0)
            o.put("high_priority_flag", n.flags and Notification.FLAG_HIGH_PRIORITY != 0)
            o.put("local_only", n.flags and Notification.FLAG_LOCAL_ONLY != 0)
            o.put("group_summary", n.flags and Notification.FLAG_GROUP_SUMMARY != 0)
            o.put("auto_cancel", n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            @Suppress("DEPRECATION")
            o.put("visibility", n.visibility)
            o.put("has_full_screen_intent", n.fullScreenIntent != null)
            o.put("has_content_intent", n.contentIntent != null)
            o.put("has_delete_intent", n.deleteIntent != null)
            o.put("sound", n.sound?.toString() ?: JSONObject.NULL)
            o.put("defaults", n.defaults)
            // Only the first 16 vibration pattern entries are kept.
            o.put("vibrate", n.vibrate?.let { v ->
                val a = JSONArray(); v.take(16).forEach { a.put(it) }; a
            } ?: JSONObject.NULL)
            o.put("color", n.color)
            o.put("number", n.number)
            o.put("timeout_after_ms", n.timeoutAfter)
            val actions = JSONArray()
            // A null title becomes "" so positions still match the notification's actions.
            n.actions?.forEach { a -> actions.put(a.title?.toString()?.take(120) ?: "") }
            o.put("actions", actions)
        }

        // 2) The entire extras bundle as typed JSON (guarded inside extrasJson).
        section(o, "extras") { o.put("extras", extrasJson(n.extras)) }

        // 3) Ranking — live system importance state (null when no ranking exists for the key).
        section(o, "ranking") {
            val ranking = NotificationListenerService.Ranking()
            // getRanking fills the passed object and returns false when the key is absent from the
            // current ranking.
            if (currentRanking.getRanking(sbn.key, ranking)) {
                val r = JSONObject()
                r.put("importance", ranking.importance)
                r.put("matches_interruption_filter", ranking.matchesInterruptionFilter())
                r.put("is_ambient", ranking.isAmbient)
                r.put("suppressed_visual_effects", ranking.suppressedVisualEffects)
                r.put("rank", ranking.rank)
                r.put("user_sentiment", ranking.userSentiment)
                r.put("is_suspended", ranking.isSuspended)
                r.put("can_show_badge", ranking.canShowBadge())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    r.put("lockscreen_visibility_override", ranking.lockscreenVisibilityOverride)
                    r.put("is_conversation", ranking.isConversation)
                }
                ranking.channel?.let { c ->
                    val ch = JSONObject()
                    ch.put("id", c.id)
                    ch.put("name", c.name?.toString()?.take(120) ?: JSONObject.NULL)
                    ch.put("importance", c.importance)
                    ch.put("can_bypass_dnd", c.canBypassDnd())
                    ch.put("sound", c.sound?.toString() ?: JSONObject.NULL)
                    ch.put("should_vibrate", c.shouldVibrate())
                    ch.put("lockscreen_visibility", c.lockscreenVisibility)
                    ch.put("group", c.group ?: JSONObject.NULL)
                    @Suppress("DEPRECATION")
                    ch.put("audio_usage", c.audioAttributes?.usage ?: JSONObject.NULL)
                    r.put("channel", ch)
                }
                o.put("ranking", r)
            } else {
                o.put("ranking", JSONObject.NULL)
            }
        }

        // 4) Listener state at the moment of capture.
        section(o, "filter") {
            o.put("interruption_filter", currentInterruptionFilter)
            o.put("listener_hints", currentListenerHints)
        }

        return o
    }

    /** Run a capture section; on failure self-annotate instead of losing the event. */
    private inline fun section(o: JSONObject, name: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // Fields put before the failure stay in the object, so a section can be partial
            // alongside its error_<name> entry.
            o.put("error_" + name, t.toString().take(160))
        }
    }

    /** Type-safe, size-guarded rendering of the whole extras bundle. */
    private fun extrasJson(extras: Bundle?): JSONObject {
        val e = JSONObject()
        var budget = EXTRAS_BUDGET
        // Keys are sorted so truncation always keeps the same alphabetical prefix. A null bundle
        // yields an empty object.
        val keys = extras?.keySet()?.sorted() ?: return e
        for (k in keys) {
            if (budget <= 0) { e.put("_truncated", true); break }
            try {
                // A null value hits `continue` and skips the key without spending budget.
                val v: Any = when (val raw = extras.get(k)) {
                    null -> continue
                    is CharSequence -> raw.toString().take(MAX_STRING)
                    is Number, is Boolean -> raw
                    is Array<*> -> {
                        // Only arrays whose non-null elements are all CharSequence become JSON,
                        // capped at 50 items of up to 500 chars each. Any other array is recorded
                        // by its type name.
                        if (raw.any { it != null && it !is CharSequence }) "<${raw.javaClass.simpleName}>"
                        else JSONArray().also { a -> raw.take(50).forEach { a.put(it?.toString()?.take(MAX_STRING) ?: JSONObject.NULL) } }
                    }
                    else -> "<${raw.javaClass.simpleName}>"  // Icon, PendingIntent, Bitmap, Bundle, …
                }
                // The budget is checked only before each key, so the entry that crosses it is
                // still written. For example, with 100 left, a 500-char string plus a 4-char key
                // leaves -404, and "_truncated" is set at the next key.
                budget -= v.toString().length + k.length
                e.put(k, v)
            } catch (t: Throwable) {
                // A failing key is marked and costs no budget; the loop goes on with the next key.
                e.put(k, "<unreadable>")
            }
        }
        return e
    }

    private companion object {
        const val MAX_STRING = 500
        const val EXTRAS_BUDGET = 8000
    }
}
