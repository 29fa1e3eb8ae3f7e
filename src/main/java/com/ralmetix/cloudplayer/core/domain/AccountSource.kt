/*
 * Contract for an account-backed music source. A QR login begins with a session that callers then
 * poll, and authState reports the login status as a flow. The remaining suspend calls read or
 * change the user's liked tracks and playlists.
 */
package com.ralmetix.cloudplayer.core.domain

import kotlinx.coroutines.flow.Flow

interface AccountSource {
    val sourceId: SourceId
    val authState: Flow<AuthState>

    suspend fun beginQrLogin(): QrLoginSession

    suspend fun pollQrLogin(session: QrLoginSession): QrLoginPoll

    suspend fun getCurrentUser(): AccountProfile?

    suspend fun logout()

    suspend fun validateSession()

    suspend fun getLikedTracks(): List<Track>

    suspend fun getUserPlaylists(): List<Playlist>

    suspend fun createPlaylist(name: String): Playlist

    suspend fun renamePlaylist(playlist: Playlist, name: String): Playlist?

    suspend fun deletePlaylist(playlist: Playlist)

    suspend fun addTracks(playlist: Playlist, tracks: List<Track>)

    suspend fun removeTracks(playlist: Playlist, tracks: List<Track>)

    suspend fun like(track: Track, value: Boolean)
}
