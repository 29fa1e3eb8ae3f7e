/*
 * Links a playlist to a track; the four-column key allows each track once per playlist, and the
 * index serves position-ordered item lookups.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "playlist_items",
    primaryKeys = ["playlistSourceId", "playlistItemId", "trackSourceId", "trackItemId"],
    indices = [Index("playlistSourceId", "playlistItemId", "position")],
)
data class PlaylistItemEntity(
    val playlistSourceId: String,
    val playlistItemId: String,
    val trackSourceId: String,
    val trackItemId: String,
    val position: Int,
)
