/*
 * Room table row holding one saved playback position per sourceId, with queue index, timestamp,
 * repeat and shuffle settings.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PlaybackCheckpointEntity(
    @PrimaryKey val sourceId: String,
    val itemId: String,
    val positionMs: Long,
    val queueIndex: Int,
    val updatedAtEpochMs: Long,
    val repeatMode: Int = 0,
    val shuffleEnabled: Boolean = false,
)
