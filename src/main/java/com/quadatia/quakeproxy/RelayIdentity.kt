/*
 * Captures a Config's relay URL, token, device identity and enrollment generation together, so one
 * delivery or queue drain posts under a single consistent identity and can later detect a
 * generation change.
 */
package com.quadatia.quakeproxy

/** Relay endpoint, credentials and identity taken from [Config] at one moment. */
data class RelayIdentity(
    val url: String,
    val token: String,
    val deviceId: String,
    val region: String,
    val appVersion: String,
    val enrolled: Boolean,
    val generation: Int,
) {
    companion object {
        /**
         * Each field is read from the given config once, at call time; appVersion comes from
         * BuildConfigLite instead.
         */
        fun of(config: Config): RelayIdentity = RelayIdentity(
            url = config.relayUrl,
            token = config.relayToken,
            deviceId = config.deviceId,
            region = config.region,
            appVersion = BuildConfigLite.VERSION,
            enrolled = config.isEnrolled,
            generation = config.enrollmentGeneration,
        )
    }
}
