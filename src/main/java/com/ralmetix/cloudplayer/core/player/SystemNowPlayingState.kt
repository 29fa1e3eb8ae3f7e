/*
 * Immutable snapshot of the current track and playback progress that is handed to publishers.
 */
package com.ralmetix.cloudplayer.core.player

data class SystemNowPlayingState(
    val mediaId: String?,
    val title: String?,
    val artist: String?,
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
)
