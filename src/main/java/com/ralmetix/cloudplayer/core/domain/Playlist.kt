package com.ralmetix.cloudplayer.core.domain

/**
 * Only key and name are required; the other fields fall back to defaults.
 */
data class Playlist(
    val key: MediaKey,
    val name: String,
    val ownerName: String? = null,
    val artworkUrl: String? = null,
    val trackCount: Int = 0,
    val isLocal: Boolean = false,
    val position: Int = 0,
)
