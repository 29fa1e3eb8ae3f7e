/*
 * Album identified by a media key, with an optional artwork URL.
 */
package com.ralmetix.cloudplayer.core.domain

data class Album(
    val key: MediaKey,
    val name: String,
    val artworkUrl: String? = null,
)
