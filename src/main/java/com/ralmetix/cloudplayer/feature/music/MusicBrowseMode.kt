/*
 * Enumerates ten browse modes, from OVERVIEW first to DOWNLOADS last.
 */
package com.ralmetix.cloudplayer.feature.music

enum class MusicBrowseMode {
    OVERVIEW,
    LOCAL_SONGS,
    ALBUMS,
    ARTISTS,
    FOLDERS,
    RECENT,
    LOCAL_PLAYLISTS,
    LIKED,
    REMOTE_PLAYLISTS,
    DOWNLOADS
}
