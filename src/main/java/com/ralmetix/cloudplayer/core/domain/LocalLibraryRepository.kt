/*
 * Describes the on-device library: scan returns a Result with a count, while tracks and playlists
 * are observed as flows and edited by passing whole Playlist and Track lists.
 */
package com.ralmetix.cloudplayer.core.domain

import kotlinx.coroutines.flow.Flow

interface LocalLibraryRepository {
    val tracks: Flow<List<Track>>

    suspend fun scan(): Result<Int>
    suspend fun search(query: String): List<Track>
    suspend fun createPlaylist(name: String): Playlist
    suspend fun addToPlaylist(playlist: Playlist, tracks: List<Track>)
    suspend fun removeFromPlaylist(playlist: Playlist, tracks: List<Track>)
    suspend fun getPlaylistItems(playlist: Playlist): List<PlaylistItem>
    suspend fun deletePlaylist(playlist: Playlist)
    fun observePlaylists(): Flow<List<Playlist>>
}
