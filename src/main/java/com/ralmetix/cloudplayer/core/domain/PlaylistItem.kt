/*
 * Links a track to a playlist key at a given position.
 */
package com.ralmetix.cloudplayer.core.domain

data class PlaylistItem(
    val playlistKey: MediaKey,
    val track: Track,
    val position: Int,
)
