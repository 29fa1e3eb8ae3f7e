/*
 * Persists a NetEase account's playlists, their ordered items and the tracks they reference in
 * Room, and reads them back. Each write runs in one database transaction, so its deletes and
 * upserts land together. The liked playlist is an ordinary playlist under a fixed key that
 * playlist refreshes skip, while clearRemote drops NetEase items and tracks along with remote
 * playlists. Items are stored as links to track rows, so loading joins each link back to its
 * track.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.withTransaction
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Durable account snapshot store backed by Room. */
class RoomAccountSnapshotStore(
    private val database: CloudDatabase
) {
    /**
     * Source id and item id that together form the liked playlist's key, which savePlaylists
     * excludes from its deletes.
     */
    companion object {
        const val NETEASE_SOURCE = "netease"
        const val LIKED_PLAYLIST_ID = "liked"
    }

    private val playlistDao = database.playlistDao()
    private val trackDao = database.trackDao()

    fun observeRemotePlaylists(): Flow<List<Playlist>> =
        playlistDao.observeRemote().map { rows -> rows.map { it.toDomain() } }

    suspend fun savePlaylists(playlists: List<Playlist>) {
        database.withTransaction {
            // The liked playlist is kept; other imported playlists are snapshots
            // and are replaced by a fresh NetEase fetch.
            playlistDao.deleteItemsForSourceExcept(
                sourceId = NETEASE_SOURCE,
                keepItemId = LIKED_PLAYLIST_ID
            )
            playlistDao.deleteRemoteExcept(keepItemId = LIKED_PLAYLIST_ID)
            // Positions come from list order, so [A, B] stores A at 0 and B at 1 whatever
            // positions the caller set.
            playlistDao.upsertAll(
                playlists.mapIndexed { index, playlist -> playlist.copy(position = index).toEntity() }
            )
        }
    }

    suspend fun clearRemote() {
        database.withTransaction {
            playlistDao.deleteItemsForSource(NETEASE_SOURCE)
            playlistDao.deleteRemote()
            trackDao.deleteSource(NETEASE_SOURCE)
        }
    }

    suspend fun savePlaylistItems(playlist: Playlist, items: List<PlaylistItem>) {
        database.withTransaction {
            // Tracks are upserted before the links that point at them, and the old links are
            // deleted so tracks dropped from the playlist leave no stale item.
            trackDao.upsertAll(items.map { it.track.toEntity() })
            playlistDao.deleteItems(playlist.key.sourceId.value, playlist.key.itemId)
            playlistDao.upsertItems(
                items.map {
                    PlaylistItemEntity(
                        playlistSourceId = playlist.key.sourceId.value,
                        playlistItemId = playlist.key.itemId,
                        trackSourceId = it.track.key.sourceId.value,
                        trackItemId = it.track.key.itemId,
                        position = it.position
                    )
                }
            )
            // The stored count follows the saved items, so three items store 3 whatever trackCount
            // the caller passed.
            playlistDao.upsert(
                playlist.copy(trackCount = items.size).toEntity()
            )
        }
    }

    /**
     * Only the key is used by the lookup; the other fields just satisfy the constructor.
     */
    suspend fun loadLikedTracks(): List<Track> =
        loadPlaylistItems(
            Playlist(MediaKey(SourceId(NETEASE_SOURCE), LIKED_PLAYLIST_ID), "喜欢的音乐", isLocal = false)
        ).map { it.track }

    suspend fun saveLikedTracks(tracks: List<Track>) {
        val liked = Playlist(
            key = MediaKey(SourceId(NETEASE_SOURCE), LIKED_PLAYLIST_ID),
            name = "喜欢的音乐",
            trackCount = tracks.size,
            isLocal = false,
            position = -1
        )
        // Each track's list index becomes its position, and position -1 is stored for the liked
        // playlist itself.
        savePlaylistItems(liked, tracks.mapIndexed { index, track -> PlaylistItem(liked.key, track, index) })
    }

    // Loads the local track row for each playlist item, drops items whose track is missing,
    // and sorts by persisted position (falling back to the row index for negative positions).
    suspend fun loadPlaylistItems(playlist: Playlist): List<PlaylistItem> =
        playlistDao.getItems(playlist.key.sourceId.value, playlist.key.itemId)
            .mapIndexedNotNull { index, item ->
                val track = trackDao.get(item.trackSourceId, item.trackItemId)?.toDomain()
                // The index counts all fetched rows, skipped ones included; rows with positions 5
                // and -1 at indices 0 and 1 become 5 and 1, then sort to 1, 5.
                track?.let { PlaylistItem(playlist.key, it, item.position.takeIf { position -> position >= 0 } ?: index) }
            }
            .sortedBy { it.position }
}
