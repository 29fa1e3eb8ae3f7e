/*
 * Declares the Room queries that persist and restore playback state: checkpoints keyed by sourceId
 * and an ordered queue, each written with replace-on-conflict and emptied by separate deletes.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaybackDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(checkpoint: PlaybackCheckpointEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveQueue(items: List<PlaybackQueueEntity>)

    /**
     * Returns only the most recently updated checkpoint across all sources, or null when the table
     * is empty.
     */
    @Query("SELECT * FROM PlaybackCheckpointEntity ORDER BY updatedAtEpochMs DESC LIMIT 1")
    suspend fun latest(): PlaybackCheckpointEntity?

    @Query("SELECT * FROM PlaybackQueueEntity ORDER BY queuePosition")
    suspend fun queue(): List<PlaybackQueueEntity>

    @Query("DELETE FROM PlaybackCheckpointEntity")
    suspend fun clearCheckpoints()

    @Query("DELETE FROM PlaybackQueueEntity")
    suspend fun clearQueue()
}
