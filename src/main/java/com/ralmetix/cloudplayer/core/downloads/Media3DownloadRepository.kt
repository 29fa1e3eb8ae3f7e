package com.ralmetix.cloudplayer.core.downloads

import android.content.Context
import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements

import com.ralmetix.cloudplayer.core.domain.Album
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.DataResult
import com.ralmetix.cloudplayer.core.domain.DownloadItem
import com.ralmetix.cloudplayer.core.domain.DownloadRepository
import com.ralmetix.cloudplayer.core.domain.DownloadState
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.SourceError
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import com.ralmetix.cloudplayer.core.storage.CloudDatabase
import com.ralmetix.cloudplayer.core.storage.DownloadBindingEntity
import com.ralmetix.cloudplayer.core.storage.toEntity
import com.ralmetix.cloudplayer.source.local.MediaStoreLocalLibraryRepository.Companion.LOCAL_SOURCE

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's downloads, kept by Media3's DownloadManager (see DownloadManagerHolder). Each track and
 * quality pair is one download whose id and cache key are "<source>:<item>:<quality>", the key the
 * player's StreamResolvingDataSource reads the download cache with; the pair's binding to that id
 * and key is kept in DownloadBindingDao. The track itself travels in the request's data, so the list
 * can be shown again after a restart.
 */
@UnstableApi
class Media3DownloadRepository(
    context: Context,
    private val resolver: PlaybackResolver,
    database: CloudDatabase,
) : DownloadRepository {
    private val context = context.applicationContext
    private val bindings = database.downloadBindingDao()
    private val trackDao = database.trackDao()
    /**
     * The last failure message per download id. The manager keeps only a failure reason, so the
     * message is shown until the app restarts.
     */
    private val errors = ConcurrentHashMap<String, String>()

    /**
     * DownloadManager is used from the main thread, where it reports to its listeners. The first
     * listener keeps each failure's message, whether or not the list is being watched.
     */
    private val manager: DownloadManager by lazy {
        DownloadManagerHolder.get(context, resolver).apply {
            addListener(
                object : DownloadManager.Listener {
                    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                        finalException?.let { errors[download.request.id] = failureMessage(it) }
                    }
                },
            )
        }
    }

    /**
     * Every stored download, re-read from the download index whenever the manager reports a change;
     * downloads still running take their live progress from the manager.
     */
    override val downloads: Flow<List<DownloadItem>> = callbackFlow {
        // One reader thread keeps the reads, and so the lists sent, in the order of the reports.
        val reader = Dispatchers.IO.limitedParallelism(1)
        val refresh = {
            val running = manager.currentDownloads.associateBy { it.request.id }
            launch(reader) {
                val stored = manager.downloadIndex.getDownloads().use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.download) }
                }
                send(stored.map { running[it.request.id] ?: it }.mapNotNull(::toItem))
            }
        }
        val listener = object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) {
                refresh()
            }

            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                refresh()
            }

            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                refresh()
            }
        }
        manager.addListener(listener)
        if (manager.isInitialized) refresh()
        awaitClose { manager.removeListener(listener) }
    }.flowOn(Dispatchers.Main.immediate).conflate()

    override suspend fun enqueue(track: Track, quality: QualityOption): Result<Unit> = runCatching {
        val id = downloadId(track.key, quality)
        bindings.upsert(
            DownloadBindingEntity(
                sourceId = track.key.sourceId.value,
                itemId = track.key.itemId,
                quality = quality.wireValue,
                downloadId = id,
                cacheKey = id,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
        errors.remove(id)
        val request = DownloadRequest.Builder(
            id,
            Uri.parse("${DownloadResolvingDataSource.SCHEME}://download/${track.key.sourceId.value}/${track.key.itemId}?quality=${quality.wireValue}"),
        )
            .setCustomCacheKey(id)
            .setData(encode(track))
            .build()
        withContext(Dispatchers.Main.immediate) { manager.addDownload(request) }
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Enqueues the download and waits until it finishes; the value is the track with its localUri
     * pointing at the downloaded copy. A download held back by the Wi-Fi-only setting waits too.
     */
    suspend fun download(request: PlaybackRequest): DataResult<Track> = withContext(Dispatchers.Main.immediate) {
        val id = downloadId(request.track.key, request.quality)
        val finished = CompletableDeferred<Download>()
        val listener = object : DownloadManager.Listener {
            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                if (download.request.id == id && download.isTerminalState) finished.complete(download)
            }

            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                if (download.request.id == id) finished.complete(download)
            }
        }
        // The listener is added before the request, so the download's end cannot be missed.
        manager.addListener(listener)
        try {
            enqueue(request.track, request.quality).exceptionOrNull()?.let { error ->
                return@withContext DataResult.Failure(SourceError.Download(failureMessage(error)))
            }
            val download = finished.await()
            when (download.state) {
                Download.STATE_COMPLETED -> DataResult.Success(request.track.copy(localUri = CloudPlayerService.streamUri(request.track.key, request.quality)))
                Download.STATE_FAILED -> DataResult.Failure(SourceError.Download(errors[id] ?: "下载失败"))
                else -> DataResult.Failure(SourceError.Download("下载已取消"))
            }
        } finally {
            manager.removeListener(listener)
        }
    }

    /**
     * Indexes a finished download into local music: a "local" TrackEntity row whose localUri plays
     * the downloaded copy, filed under the download folder.
     */
    suspend fun addExternalTrack(track: Track): DataResult<Track> = try {
        val local = track.copy(
            key = MediaKey(SourceId(LOCAL_SOURCE), track.key.toString()),
            folderPath = File(context.filesDir, DownloadManagerHolder.DOWNLOAD_FOLDER).path,
        )
        trackDao.upsertAll(listOf(local.toEntity()))
        DataResult.Success(local)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        DataResult.Failure(SourceError.Download(failureMessage(error)))
    }

    override suspend fun pause(track: Track, quality: QualityOption) {
        withContext(Dispatchers.Main.immediate) {
            manager.setStopReason(downloadId(track.key, quality), STOP_REASON_PAUSED)
        }
    }

    override suspend fun resume(track: Track, quality: QualityOption) {
        withContext(Dispatchers.Main.immediate) {
            manager.setStopReason(downloadId(track.key, quality), Download.STOP_REASON_NONE)
        }
    }

    /**
     * Removes the download with its cached bytes, and its binding.
     */
    override suspend fun remove(track: Track, quality: QualityOption) {
        withContext(Dispatchers.Main.immediate) { manager.removeDownload(downloadId(track.key, quality)) }
        bindings.delete(track.key.sourceId.value, track.key.itemId, quality.wireValue)
    }

    /**
     * True when the pair has a binding and the bound download has completed.
     */
    override suspend fun isAvailableOffline(track: Track, quality: QualityOption): Boolean {
        val binding = bindings.all().firstOrNull {
            it.sourceId == track.key.sourceId.value && it.itemId == track.key.itemId && it.quality == quality.wireValue
        } ?: return false
        val index = withContext(Dispatchers.Main.immediate) { manager.downloadIndex }
        return withContext(Dispatchers.IO) {
            index.getDownload(binding.downloadId)?.state == Download.STATE_COMPLETED
        }
    }

    /**
     * Wi-Fi-only downloads need an unmetered network; otherwise any network will do. Downloads that
     * do not meet the requirement wait in the queue until the network changes.
     */
    override suspend fun setWifiOnlyDownloads(enabled: Boolean) {
        withContext(Dispatchers.Main.immediate) {
            manager.requirements = Requirements(if (enabled) Requirements.NETWORK_UNMETERED else Requirements.NETWORK)
        }
    }

    private fun toItem(download: Download): DownloadItem? {
        val data = download.request.data.takeIf { it.isNotEmpty() } ?: return null
        val wireValue = download.request.id.substringAfterLast(':')
        val quality = QualityOption.entries.firstOrNull { it.wireValue == wireValue } ?: QualityOption.EXHIGH
        val track = decode(data)
        val state = when (download.state) {
            Download.STATE_QUEUED, Download.STATE_RESTARTING -> DownloadState.QUEUED
            Download.STATE_DOWNLOADING -> DownloadState.DOWNLOADING
            Download.STATE_COMPLETED -> DownloadState.COMPLETED
            Download.STATE_FAILED -> DownloadState.FAILED
            Download.STATE_STOPPED -> DownloadState.CANCELED
            else -> DownloadState.REMOVED
        }
        return DownloadItem(
            // A finished download plays its downloaded quality from the download cache.
            track = if (state == DownloadState.COMPLETED) track.copy(localUri = CloudPlayerService.streamUri(track.key, quality)) else track,
            quality = quality,
            state = state,
            progress = if (state == DownloadState.COMPLETED) 1f else (download.percentDownloaded / 100f).coerceIn(0f, 1f),
            errorMessage = if (state == DownloadState.FAILED) errors[download.request.id] ?: "下载失败" else null,
        )
    }

    private fun failureMessage(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() }?.let { "下载失败：$it" } ?: "下载失败"

    /**
     * The track's fields as JSON, the request's data.
     */
    private fun encode(track: Track): ByteArray = JSONObject()
        .put("key", track.key.toString())
        .put("title", track.title)
        .put("artists", JSONArray(track.artists.map { it.name }))
        .putOpt("album", track.album?.name)
        .put("durationMs", track.durationMs)
        .putOpt("artworkUrl", track.artworkUrl)
        .toString()
        .toByteArray(Charsets.UTF_8)

    /**
     * Rebuilds the track from the request's data; artist and album keys follow toDomain's form.
     */
    private fun decode(data: ByteArray): Track {
        val json = JSONObject(String(data, Charsets.UTF_8))
        val key = MediaKey.parse(json.getString("key"))
        val artists = json.getJSONArray("artists")
        val artworkUrl = json.optString("artworkUrl").takeIf { json.has("artworkUrl") }
        return Track(
            key = key,
            title = json.getString("title"),
            artists = (0 until artists.length()).map { index ->
                Artist(MediaKey(key.sourceId, "${key.itemId}:artist:$index"), artists.getString(index))
            },
            album = json.optString("album").takeIf { json.has("album") }?.let { name ->
                Album(MediaKey(key.sourceId, "${key.itemId}:album"), name, artworkUrl)
            },
            durationMs = json.getLong("durationMs"),
            artworkUrl = artworkUrl,
        )
    }

    private companion object {
        /** Any non-zero stop reason holds a download; this one is the user's pause. */
        const val STOP_REASON_PAUSED = 1

        /** The download id and cache key, e.g. "netease:123:exhigh". */
        fun downloadId(key: MediaKey, quality: QualityOption): String = "$key:${quality.wireValue}"
    }
}
