package com.ralmetix.cloudplayer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.host.HostSetup
import stubs.netease.NeteaseStandIn

/**
 * What the tests that start MainActivity share: the Compose rule, the app, the host's NetEase
 * stand-in and playback service, and waits that let the app's real threads move on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
abstract class MainActivityTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
    private var service: ServiceController<CloudPlayerService>? = null

    /** Sets up the host's parts that MainActivity needs at start, as the launcher does. */
    protected fun startHost(): NeteaseStandIn =
        HostSetup.netease().also { service = HostSetup.playbackService(app) }

    /** The media session is process-wide, so the service ends with each test. */
    @After
    fun stopService() {
        service?.destroy()
    }

    protected fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun awaitText(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * Idles the main looper in small clock steps with short real sleeps until [condition] holds,
     * so ExoPlayer's loader and the view models' timers keep pace with the clock.
     */
    protected fun idleUntil(what: String, stepMs: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what never happened" }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
