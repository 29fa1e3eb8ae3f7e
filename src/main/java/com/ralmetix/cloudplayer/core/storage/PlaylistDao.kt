/*
 * Room queries over the playlists and playlist_items tables. Playlists are split by isLocal into
 * local and remote sets, each ordered by position then name, and the observe methods return Flows
 * that emit again when the table changes. Items link a playlist (playlistSourceId, playlistItemId)
 * to tracks and are read in position order. Neither entity declares a foreign key, so removing a
 * playlist and its items takes both delete and deleteItems.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists WHERE isLocal = 1 ORDER BY position, name")
    fun observeLocal(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists WHERE isLocal = 0 ORDER BY position, name")
    fun observeRemote(): Flow<List<PlaylistEntity>>

    /**
     * One-shot read with the same filter and order as observeLocal.
     */
    @Query("SELECT * FROM playlists WHERE isLocal = 1 ORDER BY position, name")
    suspend fun localPlaylists(): List<PlaylistEntity>

    /**
     * Inserts, or replaces the row with the same (sourceId, itemId) key.
     */
    @Upsert suspend fun upsert(playlist: PlaylistEntity)
    @Upsert suspend fun upsertAll(playlists: List<PlaylistEntity>)

    @Upsert suspend fun upsertItems(items: List<PlaylistItemEntity>)

    @Query("SELECT * FROM playlist_items WHERE playlistSourceId = :sourceId AND playlistItemId = :itemId ORDER BY position")
    suspend fun getItems(sourceId: String, itemId: String): List<PlaylistItemEntity>

    /**
     * Counts item rows directly; the playlist's trackCount column is stored separately and only
     * changes through updateTrackCount.
     */
    @Query("SELECT COUNT(*) FROM playlist_items WHERE playlistSourceId = :sourceId AND playlistItemId = :itemId")
    suspend fun countItems(sourceId: String, itemId: String): Int

    @Query("UPDATE playlists SET trackCount = :count, updatedAtEpochMs = :updatedAtEpochMs WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun updateTrackCount(sourceId: String, itemId: String, count: Int, updatedAtEpochMs: Long)

    /**
     * Removes this source's items whose playlistItemId has no playlist row under the same
     * sourceId; e.g. items under (src, p2) go when playlists holds only (src, p1).
     */
    @Query("DELETE FROM playlist_items WHERE playlistSourceId = :sourceId AND playlistItemId NOT IN (SELECT itemId FROM playlists WHERE sourceId = :sourceId)")
    suspend fun deleteItemsForMissingTracks(sourceId: String)

    @Query("DELETE FROM playlist_items WHERE playlistSourceId = :sourceId")
    suspend fun deleteItemsForSource(sourceId: String)

    /**
     * Spans all sources: every remote playlist goes except rows whose itemId equals keepItemId,
     * and their playlist_items rows stay.
     */
    @Query("DELETE FROM playlists WHERE isLocal = 0 AND itemId != :keepItemId")
    suspend fun deleteRemoteExcept(keepItemId: String)

    @Query("DELETE FROM playlists WHERE isLocal = 0")
    suspend fun deleteRemote()

    @Query("DELETE FROM playlists WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun delete(sourceId: String, itemId: String)

    @Query("DELETE FROM playlist_items WHERE playlistSourceId = :sourceId AND playlistItemId = :itemId")
    suspend fun deleteItems(sourceId: String, itemId: String)

    /**
     * Clears items of every playlist under this source except the one with itemId keepItemId.
     */
    @Query("DELETE FROM playlist_items WHERE playlistSourceId = :sourceId AND playlistItemId != :keepItemId")
    suspend fun deleteItemsForSourceExcept(sourceId: String, keepItemId: String)
}
