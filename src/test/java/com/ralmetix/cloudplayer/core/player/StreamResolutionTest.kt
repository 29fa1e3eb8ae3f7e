/*
 * Tests the playback path in two ways. StreamResolutionPolicy.resolve runs on its own with a fixed
 * clock, and StreamResolvingDataSource runs end to end against a loopback server. stream()
 * remembers a request in a PlaybackResolverRegistry, builds the media item CloudPlayerService
 * would play, opens it through the data source and reads to the end. ScriptedResolver's call count
 * and requestedPaths record how many resolutions and HTTP requests each case costs.
 */
package com.ralmetix.cloudplayer.core.player

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StreamResolutionPolicy and StreamResolvingDataSource: cache first, URL refresh, one retry on 403, no previews. */
@RunWith(RobolectricTestRunner::class)
class StreamResolutionTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Values 0 to 250 repeating, so any lost or shifted byte changes the comparison.
     */
    private val audio = ByteArray(4_096) { (it % 251).toByte() }
    private val requestedPaths = mutableListOf<String>()

    /** Loopback server: /forbidden answers 403 (an expired signed URL), anything else the bytes. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(requestedPaths) { requestedPaths += exchange.requestURI.path }
            val forbidden = exchange.requestURI.path == "/forbidden"
            // For the 403, a length of -1 means no body is sent.
            exchange.sendResponseHeaders(if (forbidden) 403 else 200, if (forbidden) -1 else audio.size.toLong())
            if (!forbidden) exchange.responseBody.write(audio)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /** Answers each resolve with the next path given (the last one repeats), counting the calls. */
    private inner class ScriptedResolver(vararg val paths: String, val preview: Boolean = false) : PlaybackResolver {
        override val sourceId = SourceId("netease")
        var calls = 0
        override suspend fun resolve(request: PlaybackRequest): Result<ResolvedStream> {
            // calls++ counts first, then the index is clamped. Once the script runs out, every
            // call gets the last path, so ScriptedResolver("/forbidden") answers 403 every time.
            val path = paths[minOf(calls++, paths.lastIndex)]
            return Result.success(
                ResolvedStream(request.track.key, "$base$path", actualQuality = QualityOption.HIGHER, isPreview = preview),
            )
        }
    }

    @After
    fun tearDown() = server.stop(0)

    private fun stream(resolver: ScriptedResolver, itemId: String, cache: CacheDataSource.Factory? = null): ByteArray {
        val registry = PlaybackResolverRegistry(setOf(resolver))
        val track = Track(MediaKey(SourceId("netease"), itemId), "歌曲")
        // Remembered before the data source opens, so the registry holds this track's EXHIGH
        // request when the data source reads the URI.
        registry.remember(PlaybackRequest(track, QualityOption.EXHIGH))
        val source = StreamResolvingDataSource.Factory(context, registry, cache).createDataSource()
        // The URI is taken from CloudPlayerService's media item, so the data source parses the
        // same form it gets during playback.
        val uri = CloudPlayerService.mediaItem(track, QualityOption.EXHIGH).localConfiguration!!.uri
        try {
            source.open(DataSpec(uri))
            return DataSourceUtil.readToEnd(source)
        } finally {
            source.close()
        }
    }

    @Test
    fun policyRefreshesUrlsNearExpiryAndRefusesPreviews() = runBlocking {
        val key = MediaKey(SourceId("netease"), "1")
        var calls = 0
        // The returned resolver counts its calls, so url u1 is a first resolution and u2 a second
        // one.
        fun resolverExpiringAt(expiresAt: Long?, preview: Boolean = false): suspend () -> ResolvedStream = {
            calls++
            ResolvedStream(key, "u$calls", expiresAtEpochMs = expiresAt, actualQuality = QualityOption.EXHIGH, isPreview = preview)
        }
        val now = { 1_000_000L }
        // The clock reads 1,000,000 and expiry is 1,050,000, which leaves 50 s. With true as the
        // second argument, the policy resolves again and returns u2.
        assertEquals("u2", StreamResolutionPolicy.resolve(resolverExpiringAt(1_050_000L), true, now).url)
        calls = 0
        // Same expiry with false: no second resolution, so u1 stands.
        assertEquals("u1", StreamResolutionPolicy.resolve(resolverExpiringAt(1_050_000L), false, now).url)
        calls = 0
        // With 100 s left, u1 stands even with true.
        assertEquals("u1", StreamResolutionPolicy.resolve(resolverExpiringAt(1_100_000L), true, now).url)
        calls = 0
        // A URL with no expiry is never refreshed.
        assertEquals("u1", StreamResolutionPolicy.resolve(resolverExpiringAt(null), true, now).url)
        // A preview stream is refused with IllegalStateException even when its URL would be kept.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { StreamResolutionPolicy.resolve(resolverExpiringAt(null, preview = true), true, now) }
        }
        // Makes the runBlocking body end on Unit, since a JUnit test method must return nothing.
        Unit
    }

    @Test
    fun downloadCacheIsReadBeforeAnyResolution() {
        val cache = SimpleCache(File(context.cacheDir, "downloads-test"), NoOpCacheEvictor(), StandaloneDatabaseProvider(context))
        try {
            // The download cache holds the track under the key the data source asks for.
            CacheWriter(
                CacheDataSource(cache, ByteArrayDataSource(audio)),
                DataSpec.Builder().setUri(Uri.parse("download://netease/5")).setKey("netease:5:exhigh").build(),
                null,
                null,
            ).cache()
            val resolver = ScriptedResolver("/audio")
            // With a null upstream and a null write sink, this source only reads the cache, so a
            // miss cannot reach the network.
            val cacheOnly = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(null).setCacheWriteDataSinkFactory(null)

            assertArrayEquals(audio, stream(resolver, "5", cacheOnly))
            // No resolution and no HTTP request: the cached bytes alone were served.
            assertEquals(0, resolver.calls)
            assertEquals(emptyList<String>(), requestedPaths)
        } finally {
            cache.release()
        }
    }

    @Test
    fun forbiddenUrlIsResolvedAgainOnceThenTheErrorStands() {
        // The first URL answers 403 and the second answers 200, so the bytes arrive after two
        // resolutions.
        val recovering = ScriptedResolver("/forbidden", "/audio")
        assertArrayEquals(audio, stream(recovering, "7"))
        assertEquals(2, recovering.calls)

        val stale = ScriptedResolver("/forbidden")
        val error = assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) { stream(stale, "8") }
        assertEquals(403, error.responseCode)
        // The stale resolver keeps giving /forbidden. After the single retry the 403 propagates
        // and the count stops at 2.
        assertEquals(2, stale.calls)
    }

    @Test
    fun previewStreamIsRefusedBeforeAnyRequest() {
        // The preview is rejected before any connection opens, so requestedPaths stays empty.
        val error = assertThrows(IllegalStateException::class.java) { stream(ScriptedResolver("/audio", preview = true), "9") }
        assertEquals("试听片段不能播放", error.message)
        assertEquals(emptyList<String>(), requestedPaths)
    }
}
