/*
 * Holds saved playback state: the queue, the current index and the position in milliseconds.
 */
package com.ralmetix.cloudplayer.core.domain

data class PlaybackSnapshot(
    val queue: List<Track>,
    val currentIndex: Int,
    val positionMs: Long,
    val repeatMode: Int = 0,
    val shuffleEnabled: Boolean = false,
)
