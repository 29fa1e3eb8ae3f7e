package com.ralmetix.cloudplayer.feature.player

import android.app.NotificationManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import androidx.media3.common.Player
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import com.ralmetix.cloudplayer.core.player.SystemNowPlayingPublisherRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stubs.host.HostSetup
import stubs.host.MediaStoreStandIn

/**
 * PlayerUiController as MainActivity builds it, driving the real CloudPlayerService (ExoPlayer)
 * through a MediaController.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerUiControllerTest {
    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
    private lateinit var service: ServiceController<CloudPlayerService>
    private lateinit var player: PlayerUiController

    @Before
    fun setUp() {
        service = HostSetup.playbackService(app)
        player = connect()
    }

    @After
    fun tearDown() {
        player.release()
        service.destroy()
    }

    private fun connect(): PlayerUiController {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return PlayerUiController(activity, app.playbackRegistry).also { it.connect() }
    }

    /** Idles the main looper in small steps with short real sleeps, so ExoPlayer's loader keeps up. */
    private fun waitFor(what: String, condition: (PlayerUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition(player.stableState.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${player.stableState.value}" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun localTrack(id: String, title: String) = Track(
        key = MediaKey(SourceId("local"), id),
        title = title,
        localUri = Uri.fromFile(
            MediaStoreStandIn.writeWav(File(app.filesDir, "$id.wav"), title, "歌手", null, 3.0),
        ).toString(),
    )

    /** NetEase search results from the stand-in, played as CloudPlayerRoot.playTrack plays them. */
    private fun playFromSearch(query: String, count: Int): List<Track> {
        HostSetup.netease()
        val tracks = runBlocking { app.netease.searchTracks(query) }.items.take(count)
        tracks.forEach { app.playbackRegistry.remember(PlaybackRequest(it, QualityOption.EXHIGH)) }
        player.play(tracks[0], tracks, QualityOption.EXHIGH)
        return tracks
    }

    private fun titles() = player.stableState.value.queue.map { it.title }

    /** Job 3: a NetEase search result sounds through the service; the controls act on the player. */
    @Test
    fun neteaseTrackPlaysAndTheControlsActOnThePlayer() {
        // Morning Tide offers every level; Silent Snow only up to 较高, so it falls back.
        playFromSearch("Blue Hours", 2)
        // Checked while the first song plays: the stand-in's short songs can end between two polls.
        waitFor("sound") { it.isPlaying && it.currentTrack?.title == "Morning Tide" }
        assertEquals(QualityOption.EXHIGH, player.stableState.value.actualQuality)
        assertEquals(3_000L, player.progress.value.durationMs)

        player.pause()
        waitFor("pause") { !it.isPlaying }
        // The session corrects the controller's estimate once; after that the position holds.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val held = player.progress.value.positionMs
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(held, player.progress.value.positionMs)
        player.resume()
        player.seekTo(2_000L)
        waitFor("seek") { it.isPlaying && player.progress.value.positionMs >= 2_000L }
        player.next()
        waitFor("next") { it.currentTrack?.title == "Silent Snow" && it.actualQuality == QualityOption.HIGHER }
        player.previous()
        waitFor("previous") { it.currentTrack?.title == "Morning Tide" }
        player.toggleShuffle()
        player.cycleRepeat()
        waitFor("shuffle and repeat") { it.shuffleEnabled && it.repeatMode == Player.REPEAT_MODE_ONE }

        // A preview-only song is refused, and the refusal shows as the playback error.
        playFromSearch("深夜电台", 1)
        waitFor("error") { it.playbackError != null }
        assertTrue(player.stableState.value.playbackError!!, "试听" in player.stableState.value.playbackError!!)
    }

    /** Job 11: the service saves the session on destroy and restores it, paused, when created again. */
    @Test
    fun sessionComesBackPausedAfterTheServiceIsCreatedAgain() {
        val tracks = playFromSearch("林夏", 2)
        player.playIndex(1)
        waitFor("second track") { it.currentIndex == 1 && it.isPlaying }
        player.pause()
        player.seekTo(1_200L)
        player.cycleRepeat()
        player.cycleRepeat()
        player.toggleShuffle()
        waitFor("settled") { !it.isPlaying && it.positionMs == 1_200L && it.repeatMode == Player.REPEAT_MODE_ALL && it.shuffleEnabled }
        player.release()
        service.destroy()

        service = HostSetup.playbackService(app)
        player = connect()
        waitFor("restored") { it.queue.size == 2 }
        val restored = player.stableState.value
        assertEquals(tracks.map { it.key }, restored.queue.map { it.key })
        assertEquals(1, restored.currentIndex)
        assertEquals(1_200L, restored.positionMs)
        assertEquals(Player.REPEAT_MODE_ALL, restored.repeatMode)
        assertTrue(restored.shuffleEnabled)
        assertFalse(restored.isPlaying)
    }

    /** Job 4: the queue screen's play, move, remove, sort and clear change the service's queue. */
    @Test
    fun queueEditsReachThePlayer() {
        val queue = listOf(localTrack("1", "Charlie"), localTrack("2", "alpha"), localTrack("3", "Bravo"))
        player.play(queue[0], queue, QualityOption.EXHIGH)
        waitFor("playing") { it.isPlaying && it.queue.size == 3 }

        player.playIndex(2)
        waitFor("third track") { it.currentTrack?.title == "Bravo" && it.isPlaying }
        player.move(0, 1)
        waitFor("moved") { titles() == listOf("alpha", "Charlie", "Bravo") }
        player.sortByTitle()
        waitFor("sorted") { titles() == listOf("alpha", "Bravo", "Charlie") }
        // Sorting moves items around the current track, which keeps playing.
        assertEquals("Bravo", player.stableState.value.currentTrack?.title)
        assertEquals(1, player.stableState.value.currentIndex)
        player.remove(queue[1].key)
        waitFor("removed") { titles() == listOf("Bravo", "Charlie") }
        player.clear()
        waitFor("cleared") { it.queue.isEmpty() }
        assertNull(player.stableState.value.currentTrack)
        assertFalse(player.stableState.value.isPlaying)
    }

    /** Job 13: playback shows the standard media notification; the vendor surfaces say why they can't. */
    @Test
    fun playbackShowsTheStandardMediaNotification() {
        val track = localTrack("1", "Charlie")
        player.play(track, listOf(track), QualityOption.EXHIGH)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification") { state -> state.isPlaying && notifications.allNotifications.any { it.channelId == "serein_music_playback" } }

        val availability = SystemNowPlayingPublisherRegistry(app).availability()
        assertEquals(listOf("standard-media-notification"), availability.filter { it.isSupported }.map { it.id })
        assertEquals(5, availability.count { !it.isSupported && !it.reason.isNullOrBlank() })
    }
}
