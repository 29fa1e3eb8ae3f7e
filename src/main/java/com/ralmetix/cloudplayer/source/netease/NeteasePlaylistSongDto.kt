/*
 * Holds one playlist song: its id, title, duration in milliseconds, artists and optional album.
 */
package com.ralmetix.cloudplayer.source.netease

data class NeteasePlaylistSongDto(
    val id: String,
    val title: String,
    val durationMs: Long,
    val artists: List<NeteaseArtistDto>,
    val album: NeteaseAlbumDto?,
)
