/*
 * Room queries over TrackEntity: lookup by source and item, per-source deletion, substring search,
 * a live sorted listing and bulk writes.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Query("SELECT * FROM TrackEntity WHERE sourceId = :sourceId AND id = :itemId LIMIT 1")
    suspend fun get(sourceId: String, itemId: String): TrackEntity?

    @Query("DELETE FROM TrackEntity WHERE sourceId = :sourceId")
    suspend fun deleteSource(sourceId: String)

    /**
     * The query is wrapped in % wildcards, so any % or _ inside it also acts as a wildcard.
     */
    @Query(
        "SELECT * FROM TrackEntity WHERE title LIKE '%' || :query || '%' " +
            "OR artistNames LIKE '%' || :query || '%' ORDER BY title COLLATE NOCASE",
    )
    suspend fun search(query: String): List<TrackEntity>

    /**
     * Only title uses NOCASE, while sourceId and folderPath sort in plain binary order.
     */
    @Query("SELECT * FROM TrackEntity ORDER BY sourceId, folderPath, title COLLATE NOCASE")
    fun observeAll(): Flow<List<TrackEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(tracks: List<TrackEntity>)
}
