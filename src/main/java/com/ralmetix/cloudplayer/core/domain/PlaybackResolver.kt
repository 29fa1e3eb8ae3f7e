/*
 * Resolves a playback request into a stream for its source, with failures carried in the Result.
 */
package com.ralmetix.cloudplayer.core.domain

interface PlaybackResolver {
    val sourceId: SourceId

    suspend fun resolve(request: PlaybackRequest): Result<ResolvedStream>
}
