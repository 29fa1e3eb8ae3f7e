/*
 * Builds a random cookie string and a matching chain id for the web QR login flow. create() takes
 * one timestamp and two random ids and reuses them across several cookie entries and the chain id.
 * cookie is a var and can be reassigned later, but chainId cannot.
 */
package com.ralmetix.cloudplayer.source.netease

import java.security.SecureRandom

internal data class QrWebContext(
    var cookie: String,
    val chainId: String,
) {
    companion object {
        private const val TOKEN =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_"
        private const val HEX = "0123456789abcdef"
        private val random = SecureRandom()

        // Builds a fresh randomized browser-like cookie set for the web QR login flow.
        fun create(): QrWebContext {
            // One timestamp is shared by _ntes_nnid, WNMCID and chainId, so the three agree.
            val now = System.currentTimeMillis()
            val nuid = randomToken(32, HEX)
            val deviceId = randomToken(52, HEX.uppercase())
            val cookie = listOf(
                "JSESSIONID-WYYY=${randomToken(190, TOKEN)}",
                "_iuqxldmzr_=33",
                "_ntes_nnid=$nuid,$now",
                "_ntes_nuid=$nuid",
                "NMTID=00${randomToken(39, TOKEN)}",
                "WEVNSM=1.0.0",
                "WNMCID=${randomToken(6, "abcdefghijklmnopqrstuvwxyz")}.$now.01.0",
                "sDeviceId=$deviceId",
            ).joinToString("; ")
            return QrWebContext(
                cookie = cookie,
                chainId = "v1_${deviceId}_web_login_$now",
            )
        }

        /**
         * Picks each character uniformly from alphabet. Length 0 gives an empty string, and an
         * empty alphabet with a positive length throws because nextInt needs a positive bound.
         */
        private fun randomToken(length: Int, alphabet: String): String =
            buildString(length) {
                repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) }
            }
    }
}
