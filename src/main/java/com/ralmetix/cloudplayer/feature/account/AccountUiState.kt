/*
 * Holds everything the account screen shows in one immutable value: login state, QR login
 * progress, profile, playlists, the selected playlist's tracks, and busy and error flags.
 */
package com.ralmetix.cloudplayer.feature.account

import com.ralmetix.cloudplayer.core.domain.AccountProfile
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.QrLoginSession
import com.ralmetix.cloudplayer.core.domain.Track

/**
 * Every field has a default, so AccountUiState() describes a logged-out, idle screen with no data,
 * and changes can be made with copy.
 */
data class AccountUiState(
    val auth: AuthState = AuthState.LoggedOut,
    val qrSession: QrLoginSession? = null,
    val qrStatus: String? = null,
    val profile: AccountProfile? = null,
    val playlists: List<Playlist> = emptyList(),
    val selectedPlaylist: Playlist? = null,
    val selectedTracks: List<Track> = emptyList(),
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
)
