package com.quadatia.quakeproxy

import android.util.Log
import org.json.JSONObject

/** Outcome counters for Android's log: one JSON line per record, no file and no state. */
object Telemetry {
    private const val TAG = "QuakeProxy"

    fun record(name: String, vararg fields: Pair<String, Any>) {
        val json = JSONObject().put("telemetry", name)
        for ((key, value) in fields) json.put(key, value)
        Log.i(TAG, json.toString())
    }
}
