/*
 * Holds one artist's display name with its MediaKey, as listed by Track.
 */
package com.ralmetix.cloudplayer.core.domain

data class Artist(
    val key: MediaKey,
    val name: String,
)
