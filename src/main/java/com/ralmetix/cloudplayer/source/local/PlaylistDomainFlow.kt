/*
 * Converts each list of stored playlist entities into domain playlists as upstream emits it, so
 * every upstream emission yields exactly one mapped list downstream.
 */
package com.ralmetix.cloudplayer.source.local

import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.storage.PlaylistEntity
import com.ralmetix.cloudplayer.core.storage.toDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lifts a `Flow<List<PlaylistEntity>>` to `Flow<List<Playlist>>` by mapping
 * every list through [toDomain].
 */
class PlaylistDomainFlow(
    private val upstream: Flow<List<PlaylistEntity>>,
) : Flow<List<Playlist>> {
    override suspend fun collect(collector: FlowCollector<List<Playlist>>) {
        // Each collect call starts a fresh upstream collection, and an empty entity list is
        // emitted as an empty playlist list, not skipped.
        upstream.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
