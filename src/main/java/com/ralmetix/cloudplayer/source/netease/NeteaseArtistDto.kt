/*
 * Holds an artist's name, with an id that may be absent.
 */
package com.ralmetix.cloudplayer.source.netease

data class NeteaseArtistDto(val id: String?, val name: String)
