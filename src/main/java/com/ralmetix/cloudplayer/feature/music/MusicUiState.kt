/*
 * Holds one immutable snapshot of music state: the library lists, the auth state, the current
 * browse mode and selection, a loading flag and an error message.
 */
package com.ralmetix.cloudplayer.feature.music

import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.DownloadItem
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.Track

/**
 * Every field has a default, so MusicUiState() is a logged-out OVERVIEW state with empty lists, no
 * selection, no loading and no error, and copy() can change single fields.
 */
data class MusicUiState(
    val localTracks: List<Track> = emptyList(),
    val localPlaylists: List<Playlist> = emptyList(),
    val remotePlaylists: List<Playlist> = emptyList(),
    val likedTracks: List<Track> = emptyList(),
    val downloads: List<DownloadItem> = emptyList(),
    val recentKeys: List<MediaKey> = emptyList(),
    val auth: AuthState = AuthState.LoggedOut,
    val browseMode: MusicBrowseMode = MusicBrowseMode.OVERVIEW,
    val selectedPlaylist: Playlist? = null,
    val selectedTitle: String? = null,
    val selectedTracks: List<Track> = emptyList(),
    val isLoadingCollection: Boolean = false,
    val error: String? = null,
)
