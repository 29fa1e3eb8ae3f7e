package com.ralmetix.cloudplayer.feature.search

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ralmetix.cloudplayer.MainActivity
import com.ralmetix.cloudplayer.MainActivityTestBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Search tab from MainActivity against the NetEase stand-in's catalog. */
class SearchTabTest : MainActivityTestBase() {
    private fun history() = runBlocking { app.searchHistory.history.first() }

    /** Results come back as rows with play and download; the query is recorded, reused by a tap and cleared; a blank query is refused. */
    @Test
    fun searchListsRowsAndKeepsHistory() {
        startHost()
        ActivityScenario.launch(MainActivity::class.java).use {
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("   ")
            compose.onNodeWithText("搜索").assertIsNotEnabled()
            field.performImeAction()
            compose.onNodeWithText("搜索网易云歌曲库，找到合适的来源后进入播放或离线缓存。").assertExists()
            assertEquals(0, compose.onAllNodesWithText("正在查找歌曲").fetchSemanticsNodes().size)

            field.performTextClearance()
            field.performTextInput(" 林夏 ")
            compose.onNodeWithText("搜索").performClick()
            awaitText("3 首歌曲")
            listOf("星河入梦", "山风与你", "海边的风").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("林夏、周远 · 夏日来信").assertExists()
            assertEquals(3, compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().size)
            assertEquals(3, compose.onAllNodesWithContentDescription("下载").fetchSemanticsNodes().size)
            // Recorded trimmed, only after the search succeeded.
            assertEquals(listOf("林夏"), history())

            // An emptied field shows the history again; a tap on an entry searches it.
            field.performTextClearance()
            awaitText("最近搜索")
            compose.onNodeWithText("林夏").performClick()
            awaitText("3 首歌曲")

            field.performTextClearance()
            awaitText("清空最近搜索")
            compose.onNodeWithText("清空最近搜索").performClick()
            awaitText("搜索网易云歌曲库，找到合适的来源后进入播放或离线缓存。")
            assertEquals(emptyList<String>(), history())
        }
    }
}
