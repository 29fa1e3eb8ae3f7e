/*
 * Declares Room queries for download bindings: list every row, insert or replace one row, and
 * delete one row by its sourceId, itemId and quality key.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadBindingDao {
    @Query("SELECT * FROM DownloadBindingEntity")
    suspend fun all(): List<DownloadBindingEntity>

    /**
     * With REPLACE, a second insert with the same sourceId, itemId and quality overwrites the
     * earlier row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(binding: DownloadBindingEntity)

    @Query(
        """
        DELETE FROM DownloadBindingEntity
        WHERE sourceId = :sourceId AND itemId = :itemId AND quality = :quality
        """,
    )
    suspend fun delete(
        sourceId: String,
        itemId: String,
        quality: String,
    )
}
