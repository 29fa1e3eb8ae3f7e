/*
 * Checks DownloadResolvingDataSource against a loopback HttpServer and a PlaybackResolver that
 * hands out prepared paths in order. Each test opens a source for one download URI. served records
 * what the server answered and PathResolver.requests records what was resolved; together they show
 * how many resolutions and HTTP requests a 403 leads to.
 */
package com.ralmetix.cloudplayer.core.downloads

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.test.core.app.ApplicationProvider
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules DownloadResolvingDataSource adds over plain HTTP: the download URI names the source,
 * item and quality; a 403 from the resolved URL is resolved again and retried once, not twice.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadResolvingDataSourceTest {
    /**
     * 4096 bytes of 0 to 255 repeating, so a read that drops or reorders bytes fails the array
     * comparison.
     */
    private val payload = ByteArray(4096) { it.toByte() }
    private val served = CopyOnWriteArrayList<String>()

    /** Loopback server: paths under /denied answer 403, others the payload. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Registered at the root, so every path reaches this handler, and each path is recorded
        // before the answer goes out.
        createContext("/") { exchange ->
            served += exchange.requestURI.path
            if (exchange.requestURI.path.startsWith("/denied")) {
                // A length of -1 sends the 403 with no body.
                exchange.sendResponseHeaders(403, -1)
            } else {
                exchange.sendResponseHeaders(200, payload.size.toLong())
                exchange.responseBody.write(payload)
            }
            exchange.close()
        }
        start()
    }

    /** Resolves each request to the next path on the server and records the requests. */
    private inner class PathResolver(vararg paths: String) : PlaybackResolver {
        val requests = CopyOnWriteArrayList<PlaybackRequest>()
        /**
         * Each resolve takes the next path. A third resolution with two paths queued would throw
         * from removeFirst.
         */
        private val next = ArrayDeque(paths.toList())
        override val sourceId = SourceId("src")

        override suspend fun resolve(request: PlaybackRequest): Result<ResolvedStream> {
            requests += request
            val url = "http://127.0.0.1:${server.address.port}${next.removeFirst()}"
            return Result.success(ResolvedStream(request.track.key, url, actualQuality = request.quality))
        }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The data source is opened inside this helper, so a failed open throws from here. The URI
     * carries item path a/b and a quality name that matches no option.
     */
    private fun open(resolver: PlaybackResolver): DataSource =
        DownloadResolvingDataSource.Factory(ApplicationProvider.getApplicationContext(), resolver)
            .createDataSource()
            .also { it.open(DataSpec(Uri.parse("cloudplayer-download://download/src/a/b?quality=unknown"))) }

    @Test
    fun aForbiddenUrlIsResolvedAgainAndRetriedOnce() {
        val resolver = PathResolver("/denied/1", "/ok/2")
        val source = open(resolver)
        val read = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // Reads in 1 KiB pieces until END_OF_INPUT, which takes four reads for the 4096-byte
        // payload.
        while (true) {
            val count = source.read(buffer, 0, buffer.size)
            if (count == C.RESULT_END_OF_INPUT) break
            read.write(buffer, 0, count)
        }
        source.close()

        assertArrayEquals(payload, read.toByteArray())
        assertEquals(listOf("/denied/1", "/ok/2"), served)
        // Every path segment after the source is the item id; an unknown quality asks for EXHIGH.
        val request = PlaybackRequest(Track(MediaKey(SourceId("src"), "a/b"), "a/b"), QualityOption.EXHIGH)
        // Two equal requests: the 403 led to exactly one more resolution of the same track.
        assertEquals(listOf(request, request), resolver.requests)
    }

    @Test
    fun aSecondForbiddenUrlFailsWithoutAThirdResolution() {
        val resolver = PathResolver("/denied/1", "/denied/2")
        // The second 403 is thrown from open itself, before any read.
        val error = assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) { open(resolver) }
        assertEquals(403, error.responseCode)
        // Two resolutions and two HTTP requests, with no third attempt.
        assertEquals(2, resolver.requests.size)
        assertEquals(listOf("/denied/1", "/denied/2"), served)
    }
}
