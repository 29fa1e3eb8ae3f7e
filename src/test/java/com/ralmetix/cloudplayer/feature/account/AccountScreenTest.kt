package com.ralmetix.cloudplayer.feature.account

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.MainActivity
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.host.HostSetup

/** The Account screen from Settings, against the NetEase stand-in: QR sign-in, profile, playlists, logout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the QR PNG is really decoded
@Config(qualifiers = "w400dp-h1400dp")
class AccountScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
    private var service: ServiceController<CloudPlayerService>? = null

    /** The media session is process-wide, so the service ends with each test. */
    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Idles the main looper in small clock steps (the view model polls every 2 s) until [text] shows. */
    private fun awaitText(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    @Test
    fun qrSignInShowsTheProfileAndPlaylistsAndLogoutClearsThem() {
        val standIn = HostSetup.netease()
        service = HostSetup.playbackService(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("账号与歌单").performClick()
            compose.onNodeWithText("未登录").assertExists()
            compose.onNodeWithText("生成二维码").performClick()
            awaitText("等待扫码")
            compose.onNodeWithContentDescription("网易云登录二维码").assertExists()
            // The phone opens the URL the QR code holds.
            var qrUrl = ""
            scenario.onActivity { qrUrl = ViewModelProvider(it)[AccountViewModel::class.java].state.value.qrSession!!.qrUrl!! }
            standIn.scan(qrUrl)
            awaitText("已扫码，请在手机上确认")
            standIn.confirm(qrUrl)

            // Signed in: the profile, then the playlists synced from the account.
            awaitText("云端听众")
            compose.onNodeWithText("用户 ID：${stubs.netease.NeteaseStandIn.DEFAULT_USER_ID}").assertExists()
            awaitText("通勤路上")
            // The liked list and the created one.
            check(compose.onAllNodesWithText("曲目").fetchSemanticsNodes().size == 2)

            // Opening a playlist lists its tracks under it.
            val rowY = compose.onNodeWithText("通勤路上").fetchSemanticsNode().boundsInRoot.center.y
            val open = compose.onAllNodesWithText("曲目").fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - rowY) < 40f }
            compose.onAllNodesWithText("曲目")[open].performClick()
            awaitText("2 首歌曲")
            compose.onNodeWithText("Morning Tide").assertExists()
            compose.onNodeWithText("Silent Snow").assertExists()

            compose.onNodeWithText("退出").performClick()
            awaitText("生成二维码")
            check(compose.onAllNodesWithText("通勤路上").fetchSemanticsNodes().isEmpty())
            check(compose.onAllNodesWithContentDescription("网易云登录二维码").fetchSemanticsNodes().isEmpty())
        }
    }
}
