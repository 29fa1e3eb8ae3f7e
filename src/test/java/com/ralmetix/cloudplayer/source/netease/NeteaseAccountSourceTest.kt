package com.ralmetix.cloudplayer.source.netease

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaylistKind
import com.ralmetix.cloudplayer.core.domain.QrLoginPoll
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.network.NetworkClient
import com.ralmetix.cloudplayer.core.player.StreamResolutionPolicy
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.HostSetup
import stubs.netease.NeteaseStandIn

/**
 * The NetEase jobs through NeteaseAccountSource as CloudPlayerApplication builds it (real
 * NetworkClient and KeystoreCredentialStore), against the NetEase stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NeteaseAccountSourceTest {
    private lateinit var standIn: NeteaseStandIn
    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
    /**
     * A getter, so each use reads app.netease as the application holds it at that moment.
     */
    private val netease get() = app.netease

    @Before
    fun setUp() {
        standIn = HostSetup.netease()
    }

    /**
     * Puts the cookie straight into the credential store, skipping the QR flow, so later calls go
     * out as the signed-in user.
     */
    private fun signIn() = app.credentials.writeCookie(standIn.signIn())

    private fun search(query: String): List<Track> = runBlocking { netease.searchTracks(query, 0, 20).items }

    /**
     * A name search can return other songs as well, so the result is picked by matching itemId
     * against the catalog id.
     */
    private fun track(id: Long): Track =
        search(standIn.catalog.first { it.id == id }.name).first { it.key.itemId == "$id" }

    @Test
    fun searchReturnsTheCatalogMatchesAndRefusesBlankQueries() = runBlocking {
        // A page size of 1 with more matches left, so only the first match comes back and hasMore
        // is true.
        val page = netease.searchTracks("harbor", 0, 1)
        assertEquals(listOf("Morning Tide"), page.items.map { it.title })
        assertTrue(page.hasMore)
        assertEquals("The Harbor Lights", page.items.single().artists.single().name)
        assertEquals(listOf("1901", "1903", "1906"), search("林夏").map { it.key.itemId })
        try {
            netease.searchTracks(" ", 0, 20)
            fail("blank query accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun resolveFallsBackToTheBestOfferedQualityAndMarksPreviews() = runBlocking {
        // HIRES is asked for but EXHIGH comes back, so actualQuality reports the quality the
        // stream really has.
        val stream = netease.resolve(PlaybackRequest(track(1901), QualityOption.HIRES)).getOrThrow()
        assertEquals(QualityOption.EXHIGH, stream.actualQuality)
        assertFalse(stream.isPreview)
        assertTrue(stream.expiresAtEpochMs!! > System.currentTimeMillis())
        // The stream is the stand-in's audio, reachable as the player would open it.
        val head = URL(stream.url).openStream().use { it.readNBytes(4) }
        assertEquals("RIFF", String(head))

        val preview = netease.resolve(PlaybackRequest(track(1904), QualityOption.EXHIGH)).getOrThrow()
        assertTrue(preview.isPreview)
        // The player's resolution policy rejects a preview stream with IllegalStateException.
        val refused = runCatching { StreamResolutionPolicy.resolve({ preview }, refreshNearExpiry = false) }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)

        // An unavailable song comes back as a failed Result carrying the service's message, not as
        // a thrown exception.
        val missing = netease.resolve(PlaybackRequest(track(1906), QualityOption.STANDARD))
        assertEquals("歌曲无版权或不可用", missing.exceptionOrNull()?.message)
    }

    @Test
    fun lyricsComeBackWithWordTimingAndTranslation() = runBlocking {
        val document = netease.getLyrics(track(1901)).getOrThrow()!!
        assertTrue(document.hasWordTiming)
        val line = document.lines.first { it.startMs == 800L }
        assertEquals("我在风里等你", line.original)
        assertEquals("I wait for you in the wind", line.translation)
        // The first token starts with the line at 800 ms, and each later token starts at its own
        // word's time.
        assertEquals(listOf(800L, 1000L, 1300L), line.tokens.map { it.startMs })
        // A song without lyrics gives a successful Result holding null, not a failure.
        assertNull(netease.getLyrics(track(1905)).getOrThrow())
    }

    @Test
    fun likeAndUnlikeChangeTheServiceState() = runBlocking {
        signIn()
        val track = track(1905)
        netease.like(track, true)
        assertEquals(1905L, standIn.likedSongIds().first())
        assertEquals("Silent Snow", netease.getLikedTracks().first().title)
        netease.like(track, false)
        assertFalse(1905L in standIn.likedSongIds())
    }

    @Test
    fun qrSignInGoesFromWaitingThroughScannedToSignedInOrExpires() = runBlocking {
        val session = netease.beginQrLogin()
        val image = BitmapFactory.decodeByteArray(session.imageBytes, 0, session.imageBytes.size)
        assertEquals(512, image.width)
        assertEquals(QrLoginPoll.Waiting, netease.pollQrLogin(session))
        standIn.scan(session.qrUrl!!)
        assertEquals(QrLoginPoll.ScannedWaitingConfirmation, netease.pollQrLogin(session))
        standIn.confirm(session.qrUrl!!)
        // The same poll that reports success also stores the cookie and switches authState to
        // LoggedIn, as the next lines check.
        val done = netease.pollQrLogin(session) as QrLoginPoll.Succeeded
        assertEquals("云端听众", done.profile.nickname)
        assertTrue(app.credentials.readCookie()!!.contains("MUSIC_U="))
        assertTrue(netease.authState.first() is AuthState.LoggedIn)

        // A negative lifetime makes every new code already expired; the finally block puts back
        // 180,000 ms so later tests get live codes.
        standIn.qrLifetimeMs = -1
        try {
            assertEquals(QrLoginPoll.Expired, netease.pollQrLogin(netease.beginQrLogin()))
        } finally {
            standIn.qrLifetimeMs = 180_000L
        }
    }

    @Test
    fun playlistsAreListedCreatedRenamedEditedAndDeleted() = runBlocking {
        signIn()
        val lists = netease.getUserPlaylists()
        // For a signed-in account, the liked-songs list comes first.
        assertEquals(PlaylistKind.LIKED, lists.first().kind)
        assertTrue(lists.any { it.name == "通勤路上" && it.trackCount == 2 })

        val created = netease.createPlaylist("周末")
        val renamed = netease.renamePlaylist(created, "周末午后")
        assertEquals("周末午后", standIn.playlistNames()[created.key.itemId.toLong()])
        netease.addTracks(renamed, listOf(track(1902), track(1903)))
        val items = netease.getPlaylistItems(renamed.key, 0, 10).items
        assertEquals(listOf("1902", "1903"), items.map { it.track.key.itemId })
        // Removes 1902, the first item, leaving only 1903 on the service.
        netease.removeTracks(renamed, listOf(items.first().track))
        assertEquals(listOf(1903L), standIn.playlistSongIds(created.key.itemId.toLong()))
        netease.deletePlaylist(renamed)
        assertFalse(created.key.itemId.toLong() in standIn.playlistNames())
    }

    @Test
    fun validateSessionSortsOutTheKeptCookie() = runBlocking {
        netease.validateSession()
        assertEquals(AuthState.LoggedOut, netease.authState.first())

        signIn()
        netease.validateSession()
        assertEquals("云端听众", (netease.authState.first() as AuthState.LoggedIn).nickname)

        // Nothing answers: the state is unknown and the cookie is kept.
        val endpoint = System.getProperty(NetworkClient.ENDPOINT_PROPERTY)
        // Nothing listens on port 1 of the loopback address, so the request cannot connect; the
        // finally block restores the endpoint for the checks that follow.
        System.setProperty(NetworkClient.ENDPOINT_PROPERTY, "http://127.0.0.1:1")
        try {
            netease.validateSession()
        } finally {
            System.setProperty(NetworkClient.ENDPOINT_PROPERTY, endpoint)
        }
        assertEquals(AuthState.NetworkUnknown, netease.authState.first())
        assertTrue(app.credentials.readCookie()!!.contains("MUSIC_U="))

        // The service rejects the cookie (code 301): expired, and the cookie is cleared.
        app.credentials.writeCookie("MUSIC_U=revoked")
        netease.validateSession()
        assertEquals(AuthState.Expired, netease.authState.first())
        // An expired session also clears the stored cookie, so readCookie returns null.
        assertNull(app.credentials.readCookie())
    }
}
