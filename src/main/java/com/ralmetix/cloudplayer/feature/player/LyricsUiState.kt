/*
 * Lyrics screen state: loading until a document or error message arrives.
 */
package com.ralmetix.cloudplayer.feature.player

import com.ralmetix.cloudplayer.core.domain.LyricDocument

data class LyricsUiState(
    val document: LyricDocument? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
