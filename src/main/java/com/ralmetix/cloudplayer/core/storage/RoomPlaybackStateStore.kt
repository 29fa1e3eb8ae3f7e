/*
 * Persists the playback queue and one resume checkpoint through Room, and rebuilds a
 * PlaybackSnapshot from them. save clears both tables and rewrites them inside one transaction.
 * Queue rows keep their position and flattened artist and album text, which toTrack expands back
 * into domain objects. load restores something only when both a checkpoint and a non-empty queue
 * exist.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.withTransaction

import com.ralmetix.cloudplayer.core.domain.Album
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackSnapshot
import com.ralmetix.cloudplayer.core.domain.PlaybackStateStore
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track

class RoomPlaybackStateStore(
    private val database: CloudDatabase,
) : PlaybackStateStore {
    private val dao = database.playbackDao()

    override suspend fun load(): PlaybackSnapshot? {
        // Without a checkpoint row, any stored queue is ignored and nothing is restored.
        val checkpoint = dao.latest() ?: return null
        val queue = dao.queue().map { it.toTrack() }
        // An empty queue also restores nothing. Otherwise the saved index is clamped, so index 7
        // with a 5-track queue resumes at index 4, and a negative position becomes 0.
        if (queue.isEmpty()) return null
        return PlaybackSnapshot(
            queue = queue,
            currentIndex = checkpoint.queueIndex.coerceIn(0, queue.lastIndex),
            positionMs = checkpoint.positionMs.coerceAtLeast(0),
            repeatMode = checkpoint.repeatMode,
            shuffleEnabled = checkpoint.shuffleEnabled,
        )
    }

    override suspend fun save(snapshot: PlaybackSnapshot) {
        database.withTransaction {
            dao.clearQueue()
            dao.clearCheckpoints()
            // An empty queue leaves both tables cleared, so the next load returns null.
            if (snapshot.queue.isEmpty()) return@withTransaction
            dao.saveQueue(snapshot.queue.mapIndexed { index, track -> track.toQueueEntity(index) })
            // Clamping keeps the index inside the non-empty queue, so current cannot be null here.
            // The checkpoint stores that track's key next to the index.
            val current = snapshot.queue.getOrNull(snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex))
            if (current != null) {
                dao.save(
                    PlaybackCheckpointEntity(
                        sourceId = current.key.sourceId.value,
                        itemId = current.key.itemId,
                        positionMs = snapshot.positionMs.coerceAtLeast(0),
                        queueIndex = snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex),
                        updatedAtEpochMs = System.currentTimeMillis(),
                        repeatMode = snapshot.repeatMode,
                        shuffleEnabled = snapshot.shuffleEnabled,
                    ),
                )
            }
        }
    }

    /**
     * Artist and album keys are built from the item id. For example, item t9 gets artists
     * t9:artist:0 and t9:artist:1 and album t9:album. Blank names are dropped before indexing.
     */
    private fun PlaybackQueueEntity.toTrack(): Track = Track(
        key = MediaKey(SourceId(sourceId), itemId),
        title = title,
        artists = artistNames.split(ARTIST_SEPARATOR).filter { it.isNotBlank() }.mapIndexed { index, name ->
            Artist(
                key = MediaKey(SourceId(sourceId), "$itemId:artist:$index"),
                name = name,
            )
        },
        album = albumName?.let {
            Album(
                key = MediaKey(SourceId(sourceId), "$itemId:album"),
                name = it,
                artworkUrl = artworkUrl,
            )
        },
        durationMs = durationMs,
        artworkUrl = artworkUrl,
        localUri = localUri,
    )

    /**
     * Only artist names and their order survive the round trip, because artist keys are rebuilt on
     * load.
     */
    private fun Track.toQueueEntity(position: Int): PlaybackQueueEntity = PlaybackQueueEntity(
        queuePosition = position,
        sourceId = key.sourceId.value,
        itemId = key.itemId,
        title = title,
        artistNames = artists.joinToString(ARTIST_SEPARATOR) { it.name },
        albumName = album?.name,
        artworkUrl = artworkUrl,
        durationMs = durationMs,
        localUri = localUri,
    )
}
