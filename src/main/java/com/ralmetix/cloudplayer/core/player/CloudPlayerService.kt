/*
 * Runs an ExoPlayer behind a Media3 MediaSession and keeps its queue saved across service
 * restarts. The static configure() supplies the resolver registry, state store and download cache
 * factory, which onCreate reads to build the data source and to restore the last saved queue.
 * Player events trigger a debounced save and a now-playing publish, and a five-second loop also
 * saves. All saves go through one mutex and are skipped until restore has finished. Companion
 * helpers convert between Track and MediaItem, so a saved queue round-trips through the player's
 * items.
 */
package com.ralmetix.cloudplayer.core.player

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.ralmetix.cloudplayer.core.domain.Album
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackSnapshot
import com.ralmetix.cloudplayer.core.domain.PlaybackStateStore
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Description: 接入 Media3 MediaSession；UI 层只应通过 MediaController 控制这里暴露的播放器。
 */
@UnstableApi
class CloudPlayerService : MediaSessionService() {
    /**
     * Main.immediate keeps every coroutine here on the main thread, where the player is touched.
     * SupervisorJob keeps one failing child from cancelling the periodic loop or the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes persistState calls from the debounce job and the periodic loop, so their saves of
     * snapshots do not interleave.
     */
    private val persistMutex = Mutex()

    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSession
    private lateinit var nowPlayingRegistry: SystemNowPlayingPublisherRegistry
    private var persistenceJob: Job? = null
    private var persistRequestJob: Job? = null
    /**
     * Stays false until restoreState has loaded the store, or found none. Until then saves are
     * skipped, so the empty startup queue cannot overwrite the saved one.
     */
    private var restoreComplete = false

    override fun onCreate() {
        super.onCreate()
        nowPlayingRegistry = SystemNowPlayingPublisherRegistry(this)
        setMediaNotificationProvider(nowPlayingRegistry.notificationProvider)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(
            resolverRegistry?.let { StreamResolvingDataSource.Factory(this, it, downloadCacheFactory) }
                ?: DefaultDataSource.Factory(this)
        )

        // Passing true with the audio attributes lets ExoPlayer manage audio focus. Handling noisy
        // audio pauses playback when the output switches to the speaker, for example when
        // headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setPauseAtEndOfMediaItems(false)
            .build()
            .apply {
                // Each of these events both schedules a save and republishes now-playing state.
                // Position drift between events is captured only by the periodic loop.
                addListener(
                    object : Player.Listener {
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            schedulePersist()
                            publishNowPlaying()
                        }

                        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                            schedulePersist()
                            publishNowPlaying()
                        }

                        override fun onRepeatModeChanged(repeatMode: Int) {
                            schedulePersist()
                            publishNowPlaying()
                        }

                        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                            schedulePersist()
                            publishNowPlaying()
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            schedulePersist()
                            publishNowPlaying()
                        }

                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            schedulePersist()
                            publishNowPlaying()
                        }
                    },
                )
            }

        // The session activity uses the launcher intent, falling back to MainActivity named by
        // class when the package has none. FLAG_IMMUTABLE is required for PendingIntents on recent
        // Android versions.
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    packageManager.getLaunchIntentForPackage(packageName)
                        ?: Intent(this, Class.forName("com.ralmetix.cloudplayer.MainActivity")),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

        // Restore starts before the loop. The loop's first save comes after 5 s and still returns
        // early until restoreComplete is set.
        restoreState()
        persistenceJob = serviceScope.launch {
            while (isActive) {
                delay(PERSIST_INTERVAL_MS)
                persistState()
            }
        }
    }

    /**
     * Every controller receives the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 应用被划掉且没有播放时立即停止服务；正在播放时保留前台服务，交给系统媒体播放规则处理。
        if (!player.playWhenReady) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Pending jobs are cancelled first, so no debounced or periodic save can run after the
        // final one.
        persistenceJob?.cancel()
        persistRequestJob?.cancel()
        val store = stateStore
        // 恢复完成前不能覆盖磁盘中的旧队列。
        if (store != null && restoreComplete) {
            // An empty player still saves an empty queue with the current modes, so clearing the
            // queue also clears the stored one.
            val snapshot = currentSnapshot() ?: PlaybackSnapshot(
                queue = emptyList(),
                currentIndex = 0,
                positionMs = 0L,
                repeatMode = player.repeatMode,
                shuffleEnabled = player.shuffleModeEnabled,
            )
            // Blocks until the final save finishes, so it is written before the scope is cancelled
            // and the player is released. It takes no mutex: a running save releases it only back
            // on the main thread, which this call blocks; Room runs the two transactions one after
            // the other anyway.
            runBlocking(Dispatchers.IO) {
                store.save(snapshot)
            }
        }
        // The scope is cancelled only after the blocking save, and the player is released last.
        serviceScope.cancel()
        nowPlayingRegistry.clear()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Without a store there is nothing to load, so restore is marked complete at once.
     */
    private fun restoreState() {
        val store = stateStore ?: run {
            restoreComplete = true
            return
        }
        serviceScope.launch {
            val snapshot = store.load()
            // Nothing is restored if nothing was saved or a controller already filled the queue
            // while load was running. restoreComplete is still set, so later saves go ahead.
            if (snapshot == null || snapshot.queue.isEmpty() || player.mediaItemCount != 0) {
                restoreComplete = true
                return@launch
            }
            // Each track is handed to the resolver registry as an EXHIGH request before its item
            // reaches the player, matching the default quality mediaItem() uses for stream
            // addresses.
            snapshot.queue.forEach { track ->
                resolverRegistry?.remember(PlaybackRequest(track = track, quality = QualityOption.EXHIGH))
            }
            // 恢复会话时只替换播放队列，不自动播放；ExoPlayer 会 prepare 媒体但仍保持暂停。
            player.setMediaItems(
                snapshot.queue.map { track -> mediaItem(track) },
                snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex),
                snapshot.positionMs,
            )
            // The stored mode is clamped to OFF..ALL (0..2), so a stored 5 becomes ALL and a
            // stored -1 becomes OFF.
            player.repeatMode = snapshot.repeatMode.coerceIn(
                Player.REPEAT_MODE_OFF,
                Player.REPEAT_MODE_ALL,
            )
            player.shuffleModeEnabled = snapshot.shuffleEnabled
            // prepare() loads the current item. pause() keeps playWhenReady false, so nothing
            // plays until a controller asks.
            player.prepare()
            player.pause()
            // This is set last, so a save fired by the listener during setMediaItems is skipped
            // rather than writing a half-restored queue.
            restoreComplete = true
        }
    }

    /**
     * While a request is pending, further events are dropped. The pending save reads state when it
     * runs 150 ms later, so it still includes them. For example, three events within 150 ms give
     * one save.
     */
    private fun schedulePersist() {
        if (persistRequestJob?.isActive == true) return
        persistRequestJob = serviceScope.launch {
            delay(PERSIST_DEBOUNCE_MS)
            persistState()
        }
    }

    private suspend fun persistState() {
        persistMutex.withLock {
            // The check is made inside the lock, so a save queued behind another sees the latest
            // flag.
            if (!restoreComplete) return
            val store = stateStore ?: return
            val snapshot = currentSnapshot() ?: PlaybackSnapshot(
                queue = emptyList(),
                currentIndex = 0,
                positionMs = 0L,
                repeatMode = player.repeatMode,
                shuffleEnabled = player.shuffleModeEnabled,
            )
            store.save(snapshot)
        }
    }

    /**
     * Returns null for an empty player. Callers substitute an empty snapshot that keeps the repeat
     * and shuffle modes.
     */
    private fun currentSnapshot(): PlaybackSnapshot? {
        if (player.mediaItemCount == 0) return null
        // Each item goes back through trackFromMediaItem, so only what mediaItem() stored
        // survives. For instance, artist and album keys are rebuilt rather than kept.
        val queue = (0 until player.mediaItemCount).map { index ->
            trackFromMediaItem(player.getMediaItemAt(index))
        }
        return PlaybackSnapshot(
            queue = queue,
            currentIndex = player.currentMediaItemIndex.coerceIn(0, queue.lastIndex),
            positionMs = player.currentPosition.coerceAtLeast(0L),
            repeatMode = player.repeatMode,
            shuffleEnabled = player.shuffleModeEnabled,
        )
    }

    private fun publishNowPlaying() {
        val mediaItem = player.currentMediaItem
        val metadata = mediaItem?.mediaMetadata
        // duration is TIME_UNSET until the item's length is known, which is published as 0.
        val durationMs = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
        nowPlayingRegistry.publish(
            SystemNowPlayingState(
                mediaId = mediaItem?.mediaId,
                title = metadata?.title?.toString(),
                artist = metadata?.artist?.toString(),
                isPlaying = player.isPlaying,
                positionMs = player.currentPosition.coerceAtLeast(0L),
                durationMs = durationMs,
            ),
        )
    }

    companion object {
        private const val PERSIST_DEBOUNCE_MS = 150L
        private const val PERSIST_INTERVAL_MS = 5_000L

        /**
         * These are static and volatile so values set by configure() on any thread are visible
         * when the service reads them.
         */
        @Volatile
        private var resolverRegistry: PlaybackResolverRegistry? = null

        @Volatile
        private var stateStore: PlaybackStateStore? = null

        @Volatile
        private var downloadCacheFactory: DataSource.Factory? = null

        /**
         * Must run before the service is created, because onCreate builds the data source factory
         * from these once. A later call changes only the store used by subsequent restores and
         * saves.
         */
        fun configure(
            registry: PlaybackResolverRegistry,
            playbackStateStore: PlaybackStateStore? = null,
            downloadedCacheFactory: DataSource.Factory? = null,
        ) {
            resolverRegistry = registry
            stateStore = playbackStateStore
            downloadCacheFactory = downloadedCacheFactory
        }

        /** The address StreamResolvingDataSource resolves for a track with no local file. */
        fun streamUri(key: MediaKey, quality: QualityOption): String =
            "cloudplayer://stream/${key.sourceId.value}/${key.itemId}?quality=${quality.wireValue}"

        /**
         * A track's localUri takes precedence over its stream address. The duration goes into the
         * metadata extras under "durationMs", and trackFromMediaItem reads it back from there.
         */
        fun mediaItem(track: Track, quality: QualityOption = QualityOption.EXHIGH): MediaItem {
            val extras = Bundle().apply {
                putLong("durationMs", track.durationMs)
            }
            val mediaUri = track.localUri ?: streamUri(track.key, quality)
            return MediaItem.Builder()
                .setMediaId(track.key.toString())
                .setUri(mediaUri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(track.title)
                        .setArtist(track.artists.joinToString("、") { artist -> artist.name })
                        .setAlbumTitle(track.album?.name)
                        .setArtworkUri(track.artworkUrl?.let(Uri::parse))
                        .setExtras(extras)
                        .build(),
                )
                .build()
        }

        /**
         * Rebuilds the track of an item that mediaItem() wrote, for the saved queue and for a
         * controller that sees a queue it did not set.
         */
        fun trackFromMediaItem(mediaItem: MediaItem): Track {
            // mediaId holds track.key.toString(), as written by mediaItem().
            val key = MediaKey.parse(mediaItem.mediaId)
            val metadata = mediaItem.mediaMetadata
            // Splits on "、", the separator mediaItem() joins names with, so a name with a comma
            // stays whole. Artist keys are built from the item id and position, e.g.
            // "<itemId>:artist:0".
            val artists = metadata.artist
                ?.toString()
                .orEmpty()
                .split("、")
                .map(String::trim)
                .filter(String::isNotBlank)
                .mapIndexed { index, name ->
                    Artist(MediaKey(key.sourceId, "${key.itemId}:artist:$index"), name)
                }
            val localUri = mediaItem.localConfiguration
                ?.uri
                ?.takeIf { uri -> uri.scheme == ContentResolver.SCHEME_CONTENT }
                ?.toString()
            // The album key is derived as "<itemId>:album" and shares the track's artwork, since
            // only one artwork URI is stored. durationMs falls back to 0 when the extras are
            // missing.
            return Track(
                key = key,
                title = metadata.title?.toString().orEmpty(),
                artists = artists,
                album = metadata.albumTitle?.let { title ->
                    Album(
                        key = MediaKey(key.sourceId, "${key.itemId}:album"),
                        name = title.toString(),
                        artworkUrl = metadata.artworkUri?.toString(),
                    )
                },
                durationMs = mediaItem.mediaMetadata.extras?.getLong("durationMs") ?: 0L,
                artworkUrl = metadata.artworkUri?.toString(),
                localUri = localUri,
            )
        }
    }
}
