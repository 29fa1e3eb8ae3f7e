/*
 * One lyric line with start time, optional duration and translation, plus timed tokens.
 */
package com.ralmetix.cloudplayer.core.domain

data class LyricLine(
    val startMs: Long,
    val durationMs: Long?,
    val original: String,
    val translation: String? = null,
    val tokens: List<LyricToken> = emptyList()
)
