/*
 * Lists the features a source supports; each flag defaults to false, so unset features count as
 * unsupported.
 */
package com.ralmetix.cloudplayer.core.domain

data class SourceCapability(
    val search: Boolean = false,
    val playback: Boolean = false,
    val lyrics: Boolean = false,
    val account: Boolean = false,
    val writePlaylists: Boolean = false,
    val like: Boolean = false,
    val download: Boolean = false,
)
