package com.ralmetix.cloudplayer.feature.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ralmetix.cloudplayer.MainActivity
import com.ralmetix.cloudplayer.MainActivityTestBase
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The Account screen from Settings, against the NetEase stand-in: QR sign-in, profile, playlists, logout. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the QR PNG is really decoded
class AccountScreenTest : MainActivityTestBase() {
    /** Idles the main looper in small clock steps (the view model polls every 2 s) until [text] shows. */
    private fun awaitPolled(text: String) = idleUntil("\"$text\"", stepMs = 20) { shown(text) }

    @Test
    fun qrSignInShowsTheProfileAndPlaylistsAndLogoutClearsThem() {
        val standIn = startHost()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("账号与歌单").performClick()
            compose.onNodeWithText("未登录").assertExists()
            compose.onNodeWithText("生成二维码").performClick()
            awaitPolled("等待扫码")
            compose.onNodeWithContentDescription("网易云登录二维码").assertExists()
            // Logging out stops the polling and leaves the screen free for a new code.
            lateinit var viewModel: AccountViewModel
            scenario.onActivity { viewModel = ViewModelProvider(it)[AccountViewModel::class.java] }
            viewModel.logout()
            awaitPolled("生成二维码")
            compose.onNodeWithText("生成二维码").performClick()
            awaitPolled("等待扫码")
            // The phone opens the URL the QR code holds.
            val qrUrl = viewModel.state.value.qrSession!!.qrUrl!!
            standIn.scan(qrUrl)
            awaitPolled("已扫码，请在手机上确认")
            standIn.confirm(qrUrl)

            // Signed in: the profile, then the playlists synced from the account.
            awaitPolled("云端听众")
            compose.onNodeWithText("用户 ID：${stubs.netease.NeteaseStandIn.DEFAULT_USER_ID}").assertExists()
            awaitPolled("通勤路上")
            // The liked list and the created one.
            check(compose.onAllNodesWithText("曲目").fetchSemanticsNodes().size == 2)

            // Opening a playlist lists its tracks under it.
            val rowY = compose.onNodeWithText("通勤路上").fetchSemanticsNode().boundsInRoot.center.y
            val open = compose.onAllNodesWithText("曲目").fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - rowY) < 40f }
            compose.onAllNodesWithText("曲目")[open].performClick()
            awaitPolled("2 首歌曲")
            compose.onNodeWithText("Morning Tide").assertExists()
            compose.onNodeWithText("Silent Snow").assertExists()

            // A liked song's add button puts it into another created playlist, which then opens.
            compose.onNodeWithText("曲目").performClick()
            awaitPolled("星河入梦")
            compose.onAllNodesWithContentDescription("加入歌单")[0].performClick()
            compose.onNode(hasText("通勤路上") and hasAnyAncestor(isDialog())).performClick()
            awaitPolled("3 首歌曲")
            val commute = standIn.playlistNames().entries.single { it.value == "通勤路上" }.key
            assertEquals(listOf(1902L, 1905L, 1901L), standIn.playlistSongIds(commute))

            compose.onNodeWithText("退出").performClick()
            awaitPolled("生成二维码")
            check(compose.onAllNodesWithText("通勤路上").fetchSemanticsNodes().isEmpty())
            check(compose.onAllNodesWithContentDescription("网易云登录二维码").fetchSemanticsNodes().isEmpty())
        }
    }
}
