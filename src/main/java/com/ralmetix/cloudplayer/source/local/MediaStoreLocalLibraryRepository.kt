package com.ralmetix.cloudplayer.source.local

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.room.withTransaction
import com.ralmetix.cloudplayer.core.domain.LocalLibraryRepository
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.CloudDatabase
import com.ralmetix.cloudplayer.core.storage.PlaylistItemEntity
import com.ralmetix.cloudplayer.core.storage.TrackEntity
import com.ralmetix.cloudplayer.core.storage.toDomain
import com.ralmetix.cloudplayer.core.storage.toEntity
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The device's own music: scan copies MediaStore's audio into TrackEntity rows with sourceId
 * "local", and local playlists live in the playlists tables under the same source id.
 */
class MediaStoreLocalLibraryRepository(
    private val context: Context,
    private val database: CloudDatabase,
) : LocalLibraryRepository {
    private val trackDao = database.trackDao()
    private val playlistDao = database.playlistDao()

    /** Lives as long as the application; runs the re-scans that media changes start. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registered by the first scan, so media changes re-scan only once the app has read the
     * library (scan is only called with the audio permission granted).
     */
    private val mediaObserver: ContentObserver by lazy {
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                scope.launch { onMediaChange(this@MediaStoreLocalLibraryRepository) }
            }
        }.also {
            context.contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, it)
        }
    }

    override val tracks: Flow<List<Track>> = LocalTracksFlow(trackDao.observeAll())

    /** Replaces every local track row with MediaStore's current audio; the result is the track count. */
    override suspend fun scan(): Result<Int> = withContext(Dispatchers.IO) {
        mediaObserver // The first access registers the observer.
        try {
            val rows = queryAudio()
            // Finished downloads are local tracks too, under their own (non-content) URIs; they are
            // kept, while MediaStore's rows are replaced.
            val downloads = trackDao.observeAll().first()
                .filter { it.sourceId == LOCAL_SOURCE && it.localUri?.startsWith("${ContentResolver.SCHEME_CONTENT}:") != true }
            // Deleting first drops the rows of files that are gone; both steps commit together.
            database.withTransaction {
                trackDao.deleteSource(LOCAL_SOURCE)
                trackDao.upsertAll(rows + downloads)
            }
            Result.success(rows.size)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /** TrackDao searches every source, so the result goes through the same local filter as [tracks]. */
    override suspend fun search(query: String): List<Track> =
        LocalTracksFlow(flowOf(trackDao.search(query))).first()

    /** A new local playlist goes after the existing ones. */
    override suspend fun createPlaylist(name: String): Playlist {
        val playlist = Playlist(
            key = MediaKey(SourceId(LOCAL_SOURCE), UUID.randomUUID().toString()),
            name = name,
            isLocal = true,
            position = playlistDao.localPlaylists().size,
        )
        playlistDao.upsert(playlist.toEntity())
        return playlist
    }

    /** Appends the tracks after the playlist's last item; a track already in it moves to the end. */
    override suspend fun addToPlaylist(playlist: Playlist, tracks: List<Track>) {
        val sourceId = playlist.key.sourceId.value
        val itemId = playlist.key.itemId
        database.withTransaction {
            // Track rows are written first so getPlaylistItems finds tracks from other sources too.
            trackDao.upsertAll(tracks.map { it.toEntity() })
            val start = playlistDao.countItems(sourceId, itemId)
            playlistDao.upsertItems(
                tracks.mapIndexed { index, track ->
                    PlaylistItemEntity(sourceId, itemId, track.key.sourceId.value, track.key.itemId, start + index)
                },
            )
            playlistDao.updateTrackCount(sourceId, itemId, playlistDao.countItems(sourceId, itemId), System.currentTimeMillis())
        }
    }

    /** PlaylistDao deletes items per playlist only, so the kept items are written back renumbered. */
    override suspend fun removeFromPlaylist(playlist: Playlist, tracks: List<Track>) {
        val sourceId = playlist.key.sourceId.value
        val itemId = playlist.key.itemId
        val removed = tracks.map { it.key }.toSet()
        database.withTransaction {
            val kept = playlistDao.getItems(sourceId, itemId)
                .filterNot { MediaKey(SourceId(it.trackSourceId), it.trackItemId) in removed }
            playlistDao.deleteItems(sourceId, itemId)
            playlistDao.upsertItems(kept.mapIndexed { index, item -> item.copy(position = index) })
            playlistDao.updateTrackCount(sourceId, itemId, kept.size, System.currentTimeMillis())
        }
    }

    /** Items whose track row is gone are left out. */
    override suspend fun getPlaylistItems(playlist: Playlist): List<PlaylistItem> =
        playlistDao.getItems(playlist.key.sourceId.value, playlist.key.itemId)
            .mapNotNull { item ->
                trackDao.get(item.trackSourceId, item.trackItemId)?.let { PlaylistItem(playlist.key, it.toDomain(), item.position) }
            }
            .sortedWith(PlaylistItemPositionComparator())

    override suspend fun deletePlaylist(playlist: Playlist) {
        database.withTransaction {
            playlistDao.delete(playlist.key.sourceId.value, playlist.key.itemId)
            playlistDao.deleteItems(playlist.key.sourceId.value, playlist.key.itemId)
        }
    }

    override fun observePlaylists(): Flow<List<Playlist>> = PlaylistDomainFlow(playlistDao.observeLocal())

    /**
     * Reads MediaStore's music files: the content URI is what the player opens, the folder is the
     * file's parent directory. MediaStore writes "<unknown>" for a missing artist or album.
     */
    private fun queryAudio(): List<TrackEntity> {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
        )
        val now = System.currentTimeMillis()
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE",
        ) ?: error("无法读取系统媒体库")
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    val id = it.getLong(0)
                    add(
                        TrackEntity(
                            sourceId = LOCAL_SOURCE,
                            itemId = id.toString(),
                            title = it.getString(1).orEmpty(),
                            artistNames = it.getString(2)?.takeUnless { name -> name == MediaStore.UNKNOWN_STRING }.orEmpty(),
                            albumName = it.getString(3)?.takeUnless { name -> name == MediaStore.UNKNOWN_STRING },
                            artworkUrl = null,
                            durationMs = it.getLong(4),
                            localUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                            folderPath = it.getString(5)?.let { path -> File(path).parent },
                            updatedAtEpochMs = now,
                        ),
                    )
                }
            }
        }
    }

    companion object {
        /** The source id of the tracks and playlists in local music. */
        const val LOCAL_SOURCE = "local"
    }
}
