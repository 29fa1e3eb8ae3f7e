/*
 * Song fields, with an optional album, that toTrack maps into a Track.
 */
package com.ralmetix.cloudplayer.source.netease

data class NeteaseSearchSongDto(
    val id: String,
    val title: String,
    val durationMs: Long,
    val artists: List<NeteaseArtistDto>,
    val album: NeteaseAlbumDto?,
)
