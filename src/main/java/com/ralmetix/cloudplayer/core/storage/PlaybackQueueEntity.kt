/*
 * One persisted playback-queue row: the primary key queuePosition allows one track per position,
 * alongside display metadata, duration and an optional local URI.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_queue")
data class PlaybackQueueEntity(
    @PrimaryKey val queuePosition: Int,
    val sourceId: String,
    val itemId: String,
    val title: String,
    val artistNames: String,
    val albumName: String?,
    val artworkUrl: String?,
    val durationMs: Long,
    val localUri: String?,
)
