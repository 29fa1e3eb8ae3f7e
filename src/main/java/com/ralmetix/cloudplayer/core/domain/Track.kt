package com.ralmetix.cloudplayer.core.domain

/**
 * One playable song from any source. Only key and title are required; localUri is set for files
 * on the device (MediaStore content URIs and finished downloads), folderPath for local browsing.
 */
data class Track(
    val key: MediaKey,
    val title: String,
    val artists: List<Artist> = emptyList(),
    val album: Album? = null,
    val durationMs: Long = 0L,
    val artworkUrl: String? = null,
    val localUri: String? = null,
    val folderPath: String? = null,
)
