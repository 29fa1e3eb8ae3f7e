/*
 * Holds a track's timed lyric lines, their format tag and a millisecond offset.
 */
package com.ralmetix.cloudplayer.core.domain

data class LyricDocument(
    val mediaKey: MediaKey,
    val lines: List<LyricLine>,
    val sourceFormat: String,
    val hasWordTiming: Boolean,
    val offsetMs: Long = 0
)
