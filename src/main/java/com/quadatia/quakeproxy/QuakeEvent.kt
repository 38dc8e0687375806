package com.quadatia.quakeproxy

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** One captured alert. The id depends only on source, title and detail, so a repost has the same id. */
class QuakeEvent(
    val source: String,
    val title: String,
    val detail: String,
    val lines: List<String>,
    val capturedAtMs: Long = System.currentTimeMillis(),
    val meta: JSONObject? = null,
) {
    val id: String = MessageDigest.getInstance("SHA-256")
        .digest("$source\u001f$title\u001f$detail".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(16)

    /** Google sends test alerts; they carry the word "test". */
    val isTest: Boolean = TEST_WORD.containsMatchIn(title) || TEST_WORD.containsMatchIn(detail)

    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("id", id)
            .put("source", source)
            .put("title", title)
            .put("detail", detail)
            .put("lines", JSONArray(lines))
            .put("captured_at_ms", capturedAtMs)
            .put("is_test", isTest)
        if (meta != null) json.put("meta", meta)
        return json
    }

    /** The record posted to the relay: [toJson] plus the identity fields and the coarse location. */
    fun toJson(deviceId: String, region: String, location: JSONObject): JSONObject {
        val json = toJson()
            .put("app_version", BuildConfigLite.VERSION)
            .put("device_id", deviceId)
        if (region.isNotEmpty()) json.put("region", region)
        return json.put("location", location)
    }

    private companion object {
        val TEST_WORD = Regex("\\btest\\b", RegexOption.IGNORE_CASE)
    }
}
