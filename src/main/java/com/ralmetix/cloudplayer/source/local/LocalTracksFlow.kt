package com.ralmetix.cloudplayer.source.local

import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.TrackEntity
import com.ralmetix.cloudplayer.core.storage.toDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a `Flow<List<TrackEntity>>` so every emitted list is filtered to
 * `sourceId == "local"` and mapped to domain `Track`s.
 */
class LocalTracksFlow(
    private val upstream: Flow<List<TrackEntity>>,
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Filtering runs before mapping, so non-local entities are never converted; a list with no
        // local tracks still emits an empty list.
        upstream.collect { entities ->
            collector.emit(entities.filter { it.sourceId == MediaStoreLocalLibraryRepository.LOCAL_SOURCE }.map { it.toDomain() })
        }
    }
}
