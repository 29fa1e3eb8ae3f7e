/*
 * Immutable snapshot pairing a publisher id with its support flag and optional reason.
 */
package com.ralmetix.cloudplayer.core.player

data class SystemNowPlayingAvailability(
    val id: String,
    val isSupported: Boolean,
    val reason: String?,
)
