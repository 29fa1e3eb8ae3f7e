package com.ralmetix.cloudplayer.source.local

import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.core.domain.SourceId
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HostSetup
import stubs.host.MediaStoreStandIn

/** The local library as CloudPlayerApplication builds it, over the media store's audio files. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreLocalLibraryRepositoryTest {
    /**
     * TemporaryFolder gives each test a new folder that JUnit deletes afterwards, so files from
     * one test never reach the next test's scan.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()

    /** Job 8: scan reads the device's audio into local tracks, and a media change scans again. */
    @Test
    fun scanReadsMediaStoreAndFollowsItsChanges() = runBlocking {
        val music = temp.newFolder("Music")
        MediaStoreStandIn.writeSampleAudio(music)
        // Installs the provider before any scan, so the library's media store queries read this
        // folder.
        HostSetup.mediaStore(app, music)
        val library = app.localLibrary

        // scan() returns a Result holding the number of tracks read: the three sample files, one
        // in Live and two in Seaside.
        assertEquals(3, library.scan().getOrThrow())
        val rain = library.tracks.first().single { it.title == "City Rain" }
        assertEquals(SourceId("local"), rain.key.sourceId)
        assertEquals(listOf("Chen Mo"), rain.artists.map { it.name })
        assertEquals("Night Walk", rain.album?.name)
        assertEquals(2_000L, rain.durationMs)
        // The local URI is built from the media store row id, which is also the track's itemId.
        assertEquals("content://media/external/audio/media/${rain.key.itemId}", rain.localUri)
        // folderPath is the file's parent directory, not the root Music folder.
        assertEquals(File(music, "Live").absolutePath, rain.folderPath)

        // The media store reports a file added and one removed; the observer re-scans on its own.
        MediaStoreStandIn.writeWav(File(music, "Live/late_train.wav"), "Late Train", null, null, 0.5)
        File(music, "Seaside/harbor_wind.wav").delete()
        app.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
        // Returns only once the flow includes the new title, so the list compared next is the
        // state after the second scan.
        val titles = awaitTitles { "Late Train" in it }
        // The removed file's track is gone, and the expected order is alphabetical by title.
        assertEquals(listOf("City Rain", "Late Train", "Morning Light"), titles)
        val train = library.tracks.first().single { it.title == "Late Train" }
        assertEquals(emptyList<String>(), train.artists.map { it.name })
        assertEquals(null, train.album)
        // Lowercase "train" finds the title "Late Train", so the search ignores case, and it
        // returns only that track.
        assertEquals(listOf(train), library.search("train"))
    }

    /** Local playlists keep their items in position order; removing items closes the gap. */
    @Test
    fun playlistItemsKeepTheirOrderThroughAddAndRemove() = runBlocking {
        val music = temp.newFolder("Music")
        MediaStoreStandIn.writeSampleAudio(music)
        HostSetup.mediaStore(app, music)
        val library = app.localLibrary
        library.scan().getOrThrow()
        // Destructuring relies on the flow listing the tracks in title order, so rain, wind and
        // light name those three tracks.
        val (rain, wind, light) = library.tracks.first()
        val playlist = library.createPlaylist("通勤")

        // After both adds the list is light, rain, wind at positions 0, 1, 2; removing rain at 1
        // must move wind down to 1.
        library.addToPlaylist(playlist, listOf(light, rain))
        library.addToPlaylist(playlist, listOf(wind))
        library.removeFromPlaylist(playlist, listOf(rain))
        val items = library.getPlaylistItems(playlist)
        assertEquals(listOf(light, wind), items.map { it.track })
        assertEquals(listOf(0, 1), items.map { it.position })
        // trackCount in observePlaylists follows the removal, so it reads 2, not 3.
        assertEquals(2, library.observePlaylists().first().single().trackCount)

        library.deletePlaylist(playlist)
        assertEquals(emptyList<Any>(), library.observePlaylists().first())
        // Asking for the items of a deleted playlist gives an empty list rather than failing.
        assertEquals(emptyList<Any>(), library.getPlaylistItems(playlist))
    }

    /** Lets the main looper deliver the change and the background re-scan finish. */
    private fun awaitTitles(done: (List<String>) -> Boolean): List<String> {
        // Up to 300 rounds of about 10 ms each, roughly three seconds, before the test fails.
        repeat(300) {
            // Idling the main looper delivers the content observer's callback posted there; the
            // scan itself finishes later, hence the repeated reads and the sleep.
            shadowOf(Looper.getMainLooper()).idle()
            val titles = runBlocking { app.localLibrary.tracks.first() }.map { it.title }
            if (done(titles)) return titles
            Thread.sleep(10)
        }
        error("no re-scan after the media change")
    }
}
