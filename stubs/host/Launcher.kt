/*
 * The start (stand-in for the phone's launcher): Robolectric is Android here, so this brings up
 * MainActivity with the real CloudPlayerApplication, as tapping the app's icon would, after the
 * host's parts are set up through HostSetup. It lets the screen settle, saves a screenshot to
 * target/screenshots/start.png, prints the texts on screen and ends. Run it with the README's
 * start command; the test suite does not include it.
 */
package stubs.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
        val music = File(app.filesDir, "Music").apply { mkdirs() }
        MediaStoreStandIn.writeSampleAudio(music)
        HostSetup.netease()
        HostSetup.mediaStore(app, music)
        HostSetup.wifi(app)
        HostSetup.playbackService(app)

        ActivityScenario.launch(MainActivity::class.java).use {
            // Lets the start's work (session check, local scan, controller connection) settle.
            repeat(200) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                Thread.sleep(5)
            }
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true)
            val screenshot = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            screenshot.outputStream().use { out ->
                root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Screenshot: ${screenshot.absolutePath}")
            println("Texts on screen:")
            texts(root.fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    /** Every text and content description in the tree, in drawing order. */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)
}
