package com.ralmetix.cloudplayer.feature.music

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ralmetix.cloudplayer.MainActivity
import com.ralmetix.cloudplayer.MainActivityTestBase
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.host.HostSetup
import stubs.host.MediaStoreStandIn

/** The Music tab from MainActivity, over the media store's audio files (a tall screen shows every row). */
@Config(qualifiers = "w400dp-h2400dp")
class MusicTabTest : MainActivityTestBase() {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var music: File
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openMusicTab(granted: Boolean) {
        music = temp.newFolder("Music")
        MediaStoreStandIn.writeSampleAudio(music)
        startHost()
        if (granted) HostSetup.mediaStore(app, music) else MediaStoreStandIn.install(app, music)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("音乐").performClick()
        compose.waitForIdle()
    }

    /** Runs before the base class ends the playback service. */
    @After
    fun closeActivity() {
        scenario.close()
    }

    private fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The filter narrows the songs (case-insensitive, on artist too); the chips group them by album, artist and folder. */
    @Test
    fun filterNarrowsAndBrowseModesGroupTheLocalSongs() {
        openMusicTab(granted = true)
        awaitText("3 首可播放")
        val search = compose.onNode(hasSetTextAction() and hasText("搜索本地音乐"))
        search.performTextInput(" chen ")
        compose.onNodeWithText("1 首可播放").assertExists()
        compose.onNodeWithText("City Rain").assertExists()
        compose.onNodeWithText("Morning Light").assertDoesNotExist()
        search.performTextClearance()
        compose.onNodeWithText("3 首可播放").assertExists()

        // Two songs share the album "Seaside", so its group holds both.
        compose.onNodeWithText("专辑").performClick()
        compose.onNodeWithText("2 首歌曲").assertExists()
        compose.onNodeWithText("1 首歌曲").assertExists()
        compose.onNodeWithText("Night Walk").assertExists()
        back()

        // Rows show the artist too, so the groups are told by their counts.
        compose.onNodeWithText("歌手").performClick()
        compose.onNodeWithText("2 首歌曲").assertExists()
        compose.onNodeWithText("1 首歌曲").assertExists()
        back()

        compose.onNodeWithText("文件夹").performClick()
        compose.onNodeWithText(File(music, "Seaside").absolutePath).assertExists()
        compose.onNodeWithText(File(music, "Live").absolutePath).assertExists()
    }

    /** Recent plays, liked songs, a local playlist made by the view model and an offline NetEase snapshot open as collections. */
    @Test
    fun collectionsOpenFromTheMusicTab() {
        val liked = Track(MediaKey(SourceId("netease"), "501"), "云端之歌")
        val snapshot = Playlist(MediaKey(SourceId("netease"), "9001"), "夜跑歌单")
        runBlocking {
            app.accountSnapshots.saveLikedTracks(listOf(liked))
            app.accountSnapshots.savePlaylists(listOf(snapshot))
            app.accountSnapshots.savePlaylistItems(snapshot, listOf(PlaylistItem(snapshot.key, liked, 0)))
        }
        openMusicTab(granted = true)
        awaitText("Morning Light")

        // Playing the last song of the list records it; the mini player's button shows pause while
        // it sounds and play again once it has played to its end.
        compose.onNodeWithText("Morning Light").performClick()
        idleUntil("local playback") { compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        idleUntil("end of the queue") { compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("最近播放").performClick()
        compose.onNodeWithText("1 首歌曲").assertExists()
        back()

        compose.onAllNodesWithText("喜欢的音乐")[0].performClick()
        awaitText("云端之歌")
        back()

        compose.onNodeWithText("夜跑歌单").performClick()
        awaitText("云端之歌")
        back()

        compose.onNodeWithText("下载").performClick()
        compose.onNodeWithText("暂无歌曲").assertExists()
        back()

        lateinit var viewModel: MusicViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[MusicViewModel::class.java] }
        // Going back before a playlist's load lands and opening the downloads keeps its songs out.
        viewModel.openRemotePlaylist(snapshot)
        viewModel.closeCollection()
        viewModel.openDownloads()
        settle()
        compose.onNodeWithText("暂无歌曲").assertExists()
        back()
        viewModel.createLocalPlaylist("  通勤  ")
        awaitText("通勤")
        compose.onNodeWithText("通勤").performClick()
        awaitText("暂无歌曲")
        viewModel.removeLocalPlaylist(viewModel.state.value.selectedPlaylist!!)
        awaitText("暂无本地歌单")
    }

    /** Gives work that should not land, such as a wrongly started scan, time to land before a check. */
    private fun settle() = repeat(30) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    /**
     * Without the audio permission the tab asks for it and the media store is not read; the start
     * asks for one permission at a time, and a granted audio permission starts the scan.
     */
    @Test
    fun withoutPermissionThePermissionCardShowsAndNothingIsScanned() {
        openMusicTab(granted = false)
        settle()
        compose.onNodeWithText("需要音乐权限才能读取本地歌曲").assertExists()
        compose.onNodeWithText("先授予音乐权限").assertExists()
        assertEquals(emptyList<Track>(), runBlocking { app.localLibrary.tracks.first() })

        // Each request is answered as the system's dialog would, so the next one can start.
        for (permission in listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO)) {
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(listOf(permission), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
                shadowOf(app).grantPermissions(permission)
                val answer = Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
            }
        }
        awaitText("3 首可播放")
    }
}
