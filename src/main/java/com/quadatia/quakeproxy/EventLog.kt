package com.quadatia.quakeproxy

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Evidence log: one JSON line per event in events.jsonl under the app's files folder. */
object EventLog {
    private const val FILE = "events.jsonl"

    /**
     * [json] is a JSON object text made by the caller and is kept as an object under "data".
     * Synchronized so lines from Relay's worker and the main thread never interleave.
     */
    @Synchronized
    fun append(context: Context, type: String, json: String) {
        val line = JSONObject()
            .put("ts_ms", System.currentTimeMillis())
            .put("type", type)
            .put("data", JSONObject(json))
        File(context.filesDir, FILE).appendText(line.toString() + "\n")
    }
}
