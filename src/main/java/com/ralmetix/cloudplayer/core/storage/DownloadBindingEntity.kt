package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity

/** Durable `(source,item,quality)` → download/cache binding. */
@Entity(primaryKeys = ["sourceId", "itemId", "quality"])
data class DownloadBindingEntity(
    val sourceId: String,
    val itemId: String,
    val quality: String,
    val downloadId: String,
    val cacheKey: String,
    val updatedAtEpochMs: Long,
)
