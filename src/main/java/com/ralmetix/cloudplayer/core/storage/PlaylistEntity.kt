/*
 * A playlist row keyed by (sourceId, itemId); isLocal, indexed for the DAO's filters, separates
 * local from remote, and position then name orders them.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "playlists",
    primaryKeys = ["sourceId", "itemId"],
    indices = [Index("isLocal")],
)
data class PlaylistEntity(
    val sourceId: String,
    val itemId: String,
    val name: String,
    val ownerName: String?,
    val artworkUrl: String?,
    val trackCount: Int,
    val isLocal: Boolean,
    val position: Int,
    val updatedAtEpochMs: Long,
)
