/*
 * Exercises the download repository that CloudPlayerApplication builds. Coroutines start on
 * Dispatchers.Main and move forward only while the Robolectric main looper is idled in small
 * steps. network() fakes the active connection through ConnectivityManager's shadow, and song()
 * finds a track by title through app.netease. Each test then drives app.downloads and reads its
 * downloads flow, covering three cases: a finished download indexed into local music and played
 * from cache with no server, a Wi-Fi-only download held back on a metered network, and a failure
 * whose message reaches the list.
 */
package com.ralmetix.cloudplayer.core.downloads

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.core.domain.DataResult
import com.ralmetix.cloudplayer.core.domain.DownloadState
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.SourceError
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.network.NetworkClient
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import com.ralmetix.cloudplayer.core.player.StreamResolvingDataSource
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.host.HostSetup
import stubs.netease.NeteaseStandIn

/**
 * Job 7 through the repository CloudPlayerApplication builds, against the NetEase stand-in, with the
 * main thread run as the screens run it (coroutines on Dispatchers.Main, the looper idled).
 */
@RunWith(RobolectricTestRunner::class)
class DownloadJobTest {
    /**
     * Runs for each test instance before the app field is read, so the app the tests use talks to
     * the NetEase server that HostSetup provides.
     */
    init {
        HostSetup.netease()
    }

    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()

    /** Makes the phone's active network a validated Wi-Fi (unmetered) or mobile (metered) one. */
    private fun network(wifi: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        // Both the older NetworkInfo and the NetworkCapabilities of the active network are set, so
        // either way of checking the network type sees the same answer.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        // INTERNET and VALIDATED are added next to the transport, so the network counts as
        // connected and working, not only as Wi-Fi or cellular.
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Under Robolectric, work started here makes progress only while the main looper is idled,
     * which idleUntil does.
     */
    private fun <T> launch(block: suspend CoroutineScope.() -> T): Deferred<T> = CoroutineScope(Dispatchers.Main).async(block = block)

    /** Idles the main looper in small steps, in step with the real-time loader threads. */
    private fun idleUntil(limitMs: Long = 30_000, done: () -> Boolean) {
        // Returns at the deadline without failing. Callers check the condition themselves: onMain
        // does, and the Wi-Fi-only test relies on this to see the job still pending.
        val deadline = System.currentTimeMillis() + limitMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = launch(block)
        idleUntil { result.isCompleted }
        check(result.isCompleted) { "timed out" }
        // The Deferred has already completed here, so runBlocking only unwraps the value or
        // rethrows the exception the block ended with.
        return runBlocking { result.await() }
    }

    private fun song(name: String): Track = onMain { app.netease.searchTracks(name, 0, 10).items.first { it.title == name } }

    @Test
    fun aDownloadIsListedIndexedIntoLocalMusicAndPlaysWithTheServiceGone() {
        // Points the app at a NeteaseStandIn of this test's own, so that server can be closed to
        // prove playback needs no network. The finally restores the shared endpoint for the other
        // tests.
        val endpoint = System.getProperty(NetworkClient.ENDPOINT_PROPERTY)
        val own = NeteaseStandIn()
        System.setProperty(NetworkClient.ENDPOINT_PROPERTY, own.start())
        val local = try {
            network(wifi = true)
            val track = song("星河入梦")
            // Wi-Fi-only is on while the network is Wi-Fi, so the job runs at once. Its result
            // then goes to addExternalTrack, and the track that call returns is the one local
            // music should list.
            val downloaded = onMain {
                app.downloads.setWifiOnlyDownloads(true)
                app.downloads.download(PlaybackRequest(track, QualityOption.EXHIGH))
            }
            (onMain { app.downloads.addExternalTrack((downloaded as DataResult.Success).value) } as DataResult.Success).value
        } finally {
            own.close()
            System.setProperty(NetworkClient.ENDPOINT_PROPERTY, endpoint)
        }

        val listed = onMain { app.downloads.downloads.first { it.isNotEmpty() } }.single()
        assertEquals(listOf("星河入梦", DownloadState.COMPLETED), listOf(listed.track.title, listed.state))
        // Local music lists exactly that one key, which shows the download was indexed into it.
        assertEquals(listOf(local.key), onMain { app.localLibrary.tracks.first { it.isNotEmpty() } }.map { it.key })

        // Played as CloudPlayerService plays it, with the stand-in closed: only the download cache answers.
        val player = ExoPlayer.Builder(app)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(app).setDataSourceFactory(
                    StreamResolvingDataSource.Factory(app, app.playbackRegistry, DownloadManagerHolder.cacheOnlyFactory(app, app.netease)),
                ),
            )
            .build()
        // The media item is built the way CloudPlayerService builds it, and the data source chain
        // ends in cacheOnlyFactory. A read that misses the download cache therefore has no server
        // to fall back on.
        player.setMediaItem(CloudPlayerService.mediaItem(local))
        player.prepare()
        player.play()
        // Stops on either the end or an error. A timeout reaches neither, and the assertions below
        // then fail.
        idleUntil { player.playbackState == Player.STATE_ENDED || player.playerError != null }
        assertNull(player.playerError)
        assertEquals(Player.STATE_ENDED, player.playbackState)
        player.release()
    }

    @Test
    fun wifiOnlyHoldsADownloadBackUntilTheNetworkIsWifi() {
        // A mobile network with Wi-Fi-only switched on below, so the download must wait.
        network(wifi = false)
        val track = song("Silent Snow")
        onMain { app.downloads.setWifiOnlyDownloads(true) }
        val result = launch { app.downloads.download(PlaybackRequest(track, QualityOption.EXHIGH)) }
        // 1.5 s of idling gives an unheld job time to finish. The job must still be pending and
        // listed as QUEUED.
        idleUntil(limitMs = 1_500) { result.isCompleted }

        assertFalse(result.isCompleted)
        assertEquals(DownloadState.QUEUED, onMain { app.downloads.downloads.first { it.isNotEmpty() } }.single().state)
        // Switching the network to Wi-Fi lets the job go ahead, and await then yields a Success.
        network(wifi = true)
        assertEquals(DataResult.Success::class, onMain { result.await() }::class)
    }

    @Test
    fun aFailedDownloadCarriesItsMessage() {
        network(wifi = true)
        val preview = song("深夜电台")
        // The failure reaches callers twice: as the returned DataResult.Failure, and as the listed
        // row's FAILED state carrying the same message.
        val result = onMain { app.downloads.download(PlaybackRequest(preview, QualityOption.EXHIGH)) }

        assertEquals(DataResult.Failure(SourceError.Download("下载失败：试听片段不能播放")), result)
        val listed = onMain { app.downloads.downloads.first { it.isNotEmpty() } }.single()
        assertEquals(listOf(DownloadState.FAILED, "下载失败：试听片段不能播放"), listOf(listed.state, listed.errorMessage))
    }
}
