/*
 * Holds playback position and duration in milliseconds, both defaulting to zero.
 */
package com.ralmetix.cloudplayer.feature.player

data class PlayerProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
)
