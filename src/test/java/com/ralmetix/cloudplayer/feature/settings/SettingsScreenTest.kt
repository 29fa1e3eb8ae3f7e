package com.ralmetix.cloudplayer.feature.settings

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ralmetix.cloudplayer.MainActivity
import com.ralmetix.cloudplayer.MainActivityTestBase
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel
import com.ralmetix.cloudplayer.core.storage.PlayerSettings
import com.ralmetix.cloudplayer.core.storage.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The Settings tab as MainActivity builds it: SettingsScreen → SettingsViewModel → PlayerSettingsStore. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest : MainActivityTestBase() {
    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithText("设置").performClick()
            compose.waitForIdle()
        }

    /** Waits until the chip or switch row with this text shows the state the store emitted back. */
    private fun await(text: String, state: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and state).fetchSemanticsNodes().isNotEmpty() }

    private fun screen(): Bitmap = compose.onRoot().captureToImage().asAndroidBitmap()

    @Test
    fun eachSettingIsStoredShownAfterRestartAndThemeAndGlassChangeTheDrawing() {
        startHost()
        var scenario = openSettings()
        // Dynamic colour off first, so the app's own light and dark palettes are drawn.
        compose.onNodeWithText("动态取色").performClick()
        compose.onNodeWithText("浅色").performClick()
        await("浅色", isSelected())
        val light = screen()
        compose.onNodeWithText("深色").performClick()
        await("深色", isSelected())
        val dark = screen()
        // The margin left of the content shows the theme's background.
        assertEquals(0xFFF8F8FC.toInt(), light.getPixel(2, light.height / 2))
        assertEquals(0xFF101014.toInt(), dark.getPixel(2, dark.height / 2))

        compose.onNodeWithText("无损").performClick()
        compose.onNodeWithText("仅 Wi-Fi 下载").performClick()
        compose.onNodeWithText("关闭").performClick()
        await("关闭", isSelected())
        // The bottom bar is a glass surface: turning the glass effect off redraws it opaque.
        val noGlass = screen()
        val bar = { b: Bitmap -> Bitmap.createBitmap(b, 0, b.height - 60, b.width, 60) }
        assertFalse(bar(dark).sameAs(bar(noGlass)))
        scenario.close()

        // A new activity with new view models shows what the store kept.
        scenario = openSettings()
        await("深色", isSelected())
        await("无损", isSelected())
        await("关闭", isSelected())
        compose.onNodeWithText("仅 Wi-Fi 下载").assertIsOff()
        compose.onNodeWithText("动态取色").assertIsOff()
        assertEquals(
            PlayerSettings(QualityOption.LOSSLESS, wifiOnlyDownloads = false, themeMode = ThemeMode.DARK, dynamicColor = false, glassEffect = GlassEffectLevel.OFF),
            runBlocking { app.settings.settings.first() },
        )
        scenario.close()
    }
}
