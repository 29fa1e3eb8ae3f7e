package com.ralmetix.cloudplayer.core.downloads

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.CloudPlayerApplication
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.QualityOption
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.host.HostSetup

@RunWith(RobolectricTestRunner::class)
class ZzDebugTest {
    @Test
    fun debug() {
        ShadowLog.stream = System.out
        HostSetup.netease()
        val app = ApplicationProvider.getApplicationContext<CloudPlayerApplication>()
        HostSetup.wifi(app)
        println("filesDir=" + app.filesDir)
        val r = CoroutineScope(Dispatchers.Main).async {
            val t = app.netease.searchTracks("星河入梦", 0, 10).items.first()
            println("track=$t")
            println("resolve=" + app.netease.resolve(PlaybackRequest(t, QualityOption.EXHIGH)))
            app.downloads.download(PlaybackRequest(t, QualityOption.EXHIGH))
        }
        val m = DownloadManagerHolder.get(app, app.netease)
        val end = System.currentTimeMillis() + 20_000
        var last = ""
        while (!r.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
            val s = "init=${m.isInitialized} notMet=${m.notMetRequirements} req=${m.requirements.requirements} waiting=${m.isWaitingForRequirements} paused=${m.downloadsPaused} dl=${m.currentDownloads.map { it.request.id + "/" + it.state + "/" + it.bytesDownloaded }}"
            if (s != last) { println(s); last = s }
        }
        println("completed=${r.isCompleted} " + if (r.isCompleted) r.getCompletionExceptionOrNull() ?: kotlinx.coroutines.runBlocking { r.await() } else "")
    }
}
