/*
 * Holds one album's id, name and an optional artwork URL.
 */
package com.ralmetix.cloudplayer.source.netease

data class NeteaseAlbumDto(val id: String, val name: String, val artworkUrl: String?)
