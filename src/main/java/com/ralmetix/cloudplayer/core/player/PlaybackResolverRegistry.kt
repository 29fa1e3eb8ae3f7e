/*
 * Sends playback requests to the resolver registered for each track's source. Per media key it
 * keeps the latest request and the quality that was actually resolved. A request stored by
 * remember can later be rebuilt at another quality through requestFor and then passed to resolve.
 */
package com.ralmetix.cloudplayer.core.player

import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceId
import java.util.concurrent.ConcurrentHashMap

class PlaybackResolverRegistry(resolvers: Set<PlaybackResolver>) {
    /**
     * If two resolvers share a sourceId, associateBy keeps the later one in iteration order.
     */
    private val bySource: Map<SourceId, PlaybackResolver> = resolvers.associateBy { it.sourceId }
    private val requests = ConcurrentHashMap<MediaKey, PlaybackRequest>()
    private val resolvedQualities = ConcurrentHashMap<MediaKey, QualityOption>()

    fun remember(request: PlaybackRequest) {
        requests[request.track.key] = request
    }

    fun requestFor(key: MediaKey, quality: QualityOption): PlaybackRequest? {
        return requests[key]?.copy(quality = quality)
    }

    /**
     * A source with no resolver gives a failed Result instead of throwing, and only successes
     * record a quality, keyed by the stream's media key.
     */
    suspend fun resolve(request: PlaybackRequest): Result<ResolvedStream> {
        return (
            bySource[request.track.key.sourceId]
                ?.resolve(request)
                ?: Result.failure(
                    IllegalArgumentException("No playback resolver for ${request.track.key.sourceId.value}"),
                )
            )
            .also { result ->
                result.onSuccess { stream ->
                    resolvedQualities[stream.mediaKey] = stream.actualQuality
                }
            }
    }

    fun supports(key: MediaKey): Boolean = key.sourceId in bySource

    /**
     * Stays null until a resolve for this key has succeeded.
     */
    fun actualQuality(key: MediaKey): QualityOption? = resolvedQualities[key]
}
