/*
 * Declares a searchable catalog whose track searches and playlist item listings are paged by
 * offset and limit and returned as Page results.
 */
package com.ralmetix.cloudplayer.core.domain

interface CatalogSource {
    val sourceId: SourceId
    val capabilities: SourceCapability

    suspend fun searchTracks(query: String, offset: Int = 0, limit: Int = 30): Page<Track>
    suspend fun getPlaylist(playlistKey: MediaKey): Playlist
    suspend fun getPlaylistItems(playlistKey: MediaKey, offset: Int = 0, limit: Int = 100): Page<PlaylistItem>
}
