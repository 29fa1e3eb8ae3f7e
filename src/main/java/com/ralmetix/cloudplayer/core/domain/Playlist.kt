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
) {
    /** The liked-songs playlist is kept under the item id "liked" by the NetEase source and the snapshots. */
    val kind: PlaylistKind
        get() = if (key.itemId == "liked") PlaylistKind.LIKED else PlaylistKind.CREATED
}
