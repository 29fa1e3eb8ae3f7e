/*
 * Same fields as the search DTO, and toTrack maps them the same way.
 */
package com.ralmetix.cloudplayer.source.netease

data class NeteaseSongDetailDto(
    val id: String,
    val title: String,
    val durationMs: Long,
    val artists: List<NeteaseArtistDto>,
    val album: NeteaseAlbumDto?,
)
