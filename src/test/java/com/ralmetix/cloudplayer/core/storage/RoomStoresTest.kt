/*
 * Checks the app's Room-backed account snapshots, download bindings and playback state store. The
 * first test saves through the application's own stores, closes its database and opens a second
 * one on the same file through StorageModule. The rows must then read back unchanged. The second
 * test checks that syncing the playlists again replaces the earlier remote playlists and their
 * items, while the liked list stays first. The third checks that loading clamps the saved index
 * and position, and that saving an empty queue leaves nothing to load.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackSnapshot
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room stores as CloudPlayerApplication builds them, on the database StorageModule opens. */
@RunWith(RobolectricTestRunner::class)
class RoomStoresTest {
    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()

    /**
     * Duration is 1000 ms per character of the id, so "1" gives 1000 and "22" gives 2000.
     */
    private fun track(id: String, title: String = "歌曲$id") = Track(
        key = MediaKey(SourceId("netease"), id),
        title = title,
        artists = listOf(Artist(MediaKey(SourceId("netease"), "$id:artist:0"), "歌手$id")),
        durationMs = 1_000L * id.length,
    )

    private fun playlist(id: String, name: String) = Playlist(MediaKey(SourceId("netease"), id), name)

    /** Jobs 9 and 11: snapshots, bindings and the playback session are kept and come back after reopening. */
    @Test
    fun storesKeepAndReturnWhatTheAppSaves() = runBlocking {
        val a = track("1")
        val b = track("22", "第二首")
        val mix = playlist("p1", "通勤")
        app.accountSnapshots.savePlaylists(listOf(mix, playlist("p2", "夜晚")))
        app.accountSnapshots.savePlaylistItems(mix, listOf(PlaylistItem(mix.key, b, 0), PlaylistItem(mix.key, a, 1)))
        app.accountSnapshots.saveLikedTracks(listOf(a))
        app.database.downloadBindingDao().upsert(DownloadBindingEntity("netease", "1", "exhigh", "dl-1", "netease:1:exhigh", 5L))
        app.playbackStateStore.save(PlaybackSnapshot(listOf(a, b), currentIndex = 1, positionMs = 4_200L, repeatMode = 2, shuffleEnabled = true))

        // A second database on the same file passes Room's schema check and reads the same rows.
        app.database.close()
        val reopened = StorageModule.database(app)
        val snapshots = RoomAccountSnapshotStore(reopened)
        val remote = snapshots.observeRemotePlaylists().first()
        // "喜欢的音乐" is never passed to savePlaylists; it comes first only because saveLikedTracks
        // stored liked songs.
        assertEquals(listOf("喜欢的音乐", "通勤", "夜晚"), remote.map { it.name })
        assertEquals(2, remote[1].trackCount)
        assertEquals(listOf(b, a), snapshots.loadPlaylistItems(mix).map { it.track })
        assertEquals(listOf(a), snapshots.loadLikedTracks())
        // Only b's title "第二首" contains "第二"; a's default title is "歌曲1".
        assertEquals(listOf(b), reopened.trackDao().search("第二").map { it.toDomain() })
        assertEquals("dl-1", reopened.downloadBindingDao().all().single().downloadId)
        assertEquals(
            PlaybackSnapshot(listOf(a, b), currentIndex = 1, positionMs = 4_200L, repeatMode = 2, shuffleEnabled = true),
            RoomPlaybackStateStore(reopened).load(),
        )
        reopened.close()
    }

    @Test
    fun likedPlaylistIsKeptWhenPlaylistsAreSyncedAgain() = runBlocking {
        val snapshots = app.accountSnapshots
        val old = playlist("old", "旧歌单")
        snapshots.saveLikedTracks(listOf(track("1"), track("2")))
        snapshots.savePlaylists(listOf(old))
        snapshots.savePlaylistItems(old, listOf(PlaylistItem(old.key, track("3"), 0)))

        snapshots.savePlaylists(listOf(playlist("new", "新歌单")))

        assertEquals(listOf("liked", "new"), snapshots.observeRemotePlaylists().first().map { it.key.itemId })
        assertEquals(listOf("1", "2"), snapshots.loadLikedTracks().map { it.key.itemId })
        assertEquals(emptyList<PlaylistItem>(), snapshots.loadPlaylistItems(old))
    }

    @Test
    fun playbackStateClampsTheIndexAndAnEmptyQueueClearsIt() = runBlocking {
        val store = app.playbackStateStore
        // With three tracks, index 7 clamps to the last index, 2, and the negative position
        // becomes 0.
        store.save(PlaybackSnapshot(listOf(track("1"), track("2"), track("3")), currentIndex = 7, positionMs = -5L))
        val loaded = store.load()!!
        assertEquals(2, loaded.currentIndex)
        assertEquals(0L, loaded.positionMs)

        // An empty queue clears the stored session rather than keeping an empty one.
        store.save(PlaybackSnapshot(emptyList(), currentIndex = 0, positionMs = 0L))
        assertNull(store.load())
    }
}
