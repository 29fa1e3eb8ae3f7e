package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity

/**
 * The key spans sourceId and itemId, so local files ("local") and NetEase songs share the table.
 */
@Entity(primaryKeys = ["sourceId", "itemId"])
data class TrackEntity(
    val sourceId: String,
    val itemId: String,
    val title: String,
    val artistNames: String,
    val albumName: String?,
    val artworkUrl: String?,
    val durationMs: Long,
    val localUri: String?,
    val folderPath: String?,
    val updatedAtEpochMs: Long,
)
