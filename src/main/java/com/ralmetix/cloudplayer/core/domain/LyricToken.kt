/*
 * A timed piece of text within a lyric line, in milliseconds.
 */
package com.ralmetix.cloudplayer.core.domain

data class LyricToken(
    val text: String,
    val startMs: Long,
    val durationMs: Long
)
