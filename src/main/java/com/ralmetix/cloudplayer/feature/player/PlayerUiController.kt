package com.ralmetix.cloudplayer.feature.player

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import com.ralmetix.cloudplayer.core.player.MediaControllerFactory
import com.ralmetix.cloudplayer.core.player.PlaybackResolverRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The screens' handle on playback. It reaches CloudPlayerService only through a MediaController,
 * so the player keeps running in the service while activities come and go.
 *
 * [stableState] changes on player events only; [progress] also ticks while playing, so screens
 * that show the position recompose without redrawing everything else.
 */
class PlayerUiController(
    private val activity: ComponentActivity,
    private val playbackRegistry: PlaybackResolverRegistry,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(PlayerUiState())
    private val mutableProgress = MutableStateFlow(PlayerProgress())
    val stableState: StateFlow<PlayerUiState> = mutableState.asStateFlow()
    val progress: StateFlow<PlayerProgress> = mutableProgress.asStateFlow()

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var progressJob: Job? = null

    /** Commands given before the controller is connected; they run once it is. */
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /** Tracks handed to play(), by media id, so the queue shows them whole rather than rebuilt. */
    private val knownTracks = mutableMapOf<String, Track>()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = publish()
    }

    fun connect() {
        if (controllerFuture != null) return
        val future = MediaControllerFactory.connect(activity)
        controllerFuture = future
        future.addListener(
            {
                // A failed or cancelled connection leaves the state empty.
                val connected = runCatching { future.get() }.getOrNull() ?: return@addListener
                if (controllerFuture !== future) {
                    connected.release()
                    return@addListener
                }
                controller = connected
                connected.addListener(listener)
                pending.forEach { it(connected) }
                pending.clear()
                publish()
            },
            ContextCompat.getMainExecutor(activity),
        )
    }

    fun release() {
        progressJob?.cancel()
        scope.cancel()
        controller?.removeListener(listener)
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        controller = null
        pending.clear()
    }

    /** Replaces the queue with [queue] and starts [track] from its beginning. */
    fun play(track: Track, queue: List<Track>, quality: QualityOption) = withController { player ->
        val tracks = queue.ifEmpty { listOf(track) }
        tracks.forEach { knownTracks[it.key.toString()] = it }
        player.setMediaItems(
            tracks.map { CloudPlayerService.mediaItem(it, quality) },
            tracks.indexOfFirst { it.key == track.key }.coerceAtLeast(0),
            0L,
        )
        player.prepare()
        player.play()
    }

    fun pause() = withController { it.pause() }

    fun resume() = withController { player ->
        // After an error or a stop the player is idle and must be prepared again.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    fun seekTo(positionMs: Long) = withController { player ->
        player.seekTo(positionMs)
        publishProgress(player)
    }

    fun previous() = withController { it.seekToPrevious() }

    fun next() = withController { it.seekToNext() }

    fun toggleShuffle() = withController { it.shuffleModeEnabled = !it.shuffleModeEnabled }

    /** Off → one → all → off, in the order the repeat label names them. */
    fun cycleRepeat() = withController { player ->
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun playIndex(index: Int) = withController { player ->
        if (index !in 0 until player.mediaItemCount) return@withController
        player.seekToDefaultPosition(index)
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    fun move(from: Int, to: Int) = withController { player ->
        val range = 0 until player.mediaItemCount
        if (from in range && to in range) player.moveMediaItem(from, to)
    }

    fun remove(key: MediaKey) = withController { player ->
        val index = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == key.toString() }
        if (index != null) player.removeMediaItem(index)
    }

    /**
     * Sorts the queue by title through moves, so the current track keeps playing where it is.
     */
    fun sortByTitle() = withController { player ->
        val sorted = (0 until player.mediaItemCount)
            .map { player.getMediaItemAt(it) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.mediaMetadata.title?.toString().orEmpty() })
            .map { it.mediaId }
        sorted.forEachIndexed { target, mediaId ->
            val from = (target until player.mediaItemCount).first { player.getMediaItemAt(it).mediaId == mediaId }
            if (from != target) player.moveMediaItem(from, target)
        }
    }

    fun clear() = withController { it.clearMediaItems() }

    private fun withController(action: (MediaController) -> Unit) {
        val connected = controller
        if (connected != null) action(connected) else pending += action
    }

    private fun publish() {
        val player = controller ?: return
        val queue = (0 until player.mediaItemCount).map { trackOf(player.getMediaItemAt(it)) }
        val current = queue.getOrNull(player.currentMediaItemIndex)
        val error = player.playerError
        mutableState.value = PlayerUiState(
            currentTrack = current,
            queue = queue,
            currentIndex = player.currentMediaItemIndex,
            isPlaying = player.isPlaying,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = durationOf(player, current),
            repeatMode = player.repeatMode,
            shuffleEnabled = player.shuffleModeEnabled,
            // The cause says what went wrong (e.g. a refused preview); the error itself only its kind.
            playbackError = error?.let { it.cause?.message ?: it.message ?: it.errorCodeName },
            actualQuality = current?.let { playbackRegistry.actualQuality(it.key) },
        )
        publishProgress(player)
        // The position moves without player events, so it is polled while playing.
        if (player.isPlaying && progressJob?.isActive != true) {
            progressJob = scope.launch {
                while (isActive) {
                    delay(PROGRESS_INTERVAL_MS)
                    publishProgress(player)
                }
            }
        } else if (!player.isPlaying) {
            progressJob?.cancel()
        }
    }

    private fun publishProgress(player: Player) {
        mutableProgress.value = PlayerProgress(
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = durationOf(player, mutableState.value.currentTrack),
        )
    }

    /** The player's duration once known, else the track's own. */
    private fun durationOf(player: Player, track: Track?): Long =
        player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: track?.durationMs ?: 0L

    /**
     * The track behind a media item: the one handed to play(), or for a queue the service
     * restored, the one CloudPlayerService rebuilds from the item it wrote.
     */
    private fun trackOf(item: MediaItem): Track =
        knownTracks.getOrPut(item.mediaId) { CloudPlayerService.trackFromMediaItem(item) }

    private companion object {
        /** Often enough for the seek bar and the active lyric line to follow smoothly. */
        const val PROGRESS_INTERVAL_MS = 200L
    }
}
