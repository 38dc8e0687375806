package com.quadatia.quakeproxy

/** Holds the quake words that QuakeNotificationListener matches; no accessibility service is declared. */
class QuakeAccessibilityService {
    companion object {
        /** "quake" also covers "earthquake". */
        val QUAKE_WORDS = Regex("quake|seismic|shaking", RegexOption.IGNORE_CASE)
    }
}
