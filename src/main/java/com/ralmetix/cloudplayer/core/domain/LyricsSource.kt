/*
 * Fetches lyrics per track; a successful Result may still hold null.
 */
package com.ralmetix.cloudplayer.core.domain

interface LyricsSource {
    val sourceId: SourceId
    suspend fun getLyrics(track: Track): Result<LyricDocument?>
}
