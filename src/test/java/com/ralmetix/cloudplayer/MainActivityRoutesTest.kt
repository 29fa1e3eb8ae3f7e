/*
 * Walks MainActivity through each of its routes in a single launch, using only on-screen controls:
 * it searches and plays a track, opens Now Playing from the mini player, visits that screen's
 * lyrics and queue, then the music, settings and account routes. assertRoute checks each stop, and
 * back returns from nested screens. The order matters because the mini player appears only once
 * something plays, and the back presses must unwind the nested screens before the later controls
 * are tapped.
 */
package com.ralmetix.cloudplayer

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** MainActivity as Android starts it: every route opens from the app's own controls and draws. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityRoutesTest : MainActivityTestBase() {
    /** The top bar shows the route's title, the route shows [content], and the screen draws. */
    private fun assertRoute(title: String, content: String) {
        // Waits for the content first, so the title check and the capture run only after the route
        // has composed. A bitmap of zero size would mean nothing was drawn.
        idleUntil(content) { shown(content) }
        assertTrue(title, shown(title))
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        assertTrue(image.width > 0 && image.height > 0)
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // Back goes through the activity's dispatcher, the same path as the system back key. The
        // wait lets Compose settle so the next lookup sees the previous screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun everyRouteOpensAndDraws() {
        // Runs before the launch, so the NetEase server and the playback service exist when
        // MainActivity starts.
        startHost()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertRoute("查找", "搜索云端歌曲")
            compose.onNode(hasSetTextAction()).performTextInput("星河")
            compose.onNodeWithText("搜索").performClick()
            // Search results arrive from real threads, so the looper is stepped until the result
            // row shows.
            idleUntil("search") { shown("星河入梦") }
            compose.onNodeWithContentDescription("播放").performClick()

            // The mini player appears with the current track and opens Now Playing.
            idleUntil("mini player") {
                compose.onAllNodesWithContentDescription("打开正在播放：星河入梦").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithContentDescription("打开正在播放：星河入梦").performClick()
            assertRoute("正在播放", "实际音质 · 极高")
            compose.onNodeWithText("歌词").performClick()
            assertRoute("歌词", "我在风里等你")
            back(scenario)
            compose.onNodeWithText("队列").performClick()
            assertRoute("播放队列", "1 首歌曲")
            // After the queue, the first back leaves the queue and the second leaves Now Playing.
            back(scenario)
            back(scenario)

            compose.onNodeWithText("音乐").performClick()
            assertRoute("音乐", "我的音乐")
            compose.onNodeWithText("设置").performClick()
            assertRoute("设置", "播放与下载")
            compose.onNodeWithText("账号与歌单").performClick()
            assertRoute("账号", "网易云账号")
        }
    }
}
