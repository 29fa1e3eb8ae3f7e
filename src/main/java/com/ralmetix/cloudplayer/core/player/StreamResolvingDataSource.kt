/*
 * Media3 data source that plays "cloudplayer" URIs by turning them into real stream addresses,
 * while any other scheme goes straight to a local-or-HTTP source. For a cloudplayer URI, open
 * parses a media key and quality, tries the optional download cache first, then asks the registry
 * for a registered request, resolves it to a URL and headers, and opens that through the playback
 * cache. Each open replaces delegate, which read, getUri, getResponseHeaders and close forward to,
 * so open must come before read.
 */
package com.ralmetix.cloudplayer.core.player

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceId
import java.io.IOException
import kotlinx.coroutines.runBlocking

class StreamResolvingDataSource(
    private val registry: PlaybackResolverRegistry,
    private val localOrHttpFactory: DataSource.Factory,
    private val playbackFactory: DataSource.Factory,
    private val downloadCacheFactory: DataSource.Factory?,
) : DataSource {
    /**
     * Builds the HTTP, local and cache factories once, so every created source shares them; only
     * the delegate state belongs to each instance.
     */
    class Factory(
        context: Context,
        private val registry: PlaybackResolverRegistry,
        private val downloadCacheFactory: DataSource.Factory? = null,
    ) : DataSource.Factory {
        private val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Serein-Music/0.1")
            .setAllowCrossProtocolRedirects(true)

        /**
         * DefaultDataSource serves file, content and asset URIs itself and hands http and https to
         * httpFactory.
         */
        private val localOrHttpFactory = DefaultDataSource.Factory(context, httpFactory)
        /**
         * FLAG_IGNORE_CACHE_ON_ERROR makes reads skip the playback cache after a cache error
         * instead of failing the load.
         */
        private val playbackFactory = CacheDataSource.Factory()
            .setCache(PlaybackCacheHolder.get(context))
            .setUpstreamDataSourceFactory(localOrHttpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        override fun createDataSource(): DataSource {
            return StreamResolvingDataSource(registry, localOrHttpFactory, playbackFactory, downloadCacheFactory)
        }
    }

    /**
     * Kept so that delegates created later in open receive every listener added earlier.
     */
    private val transferListeners = mutableListOf<TransferListener>()
    private var delegate: DataSource? = null
    private var currentUri: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        delegate?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        currentUri = dataSpec.uri
        // Only this scheme needs resolution; other URIs open with the caller's dataSpec unchanged.
        if (dataSpec.uri.scheme != "cloudplayer") {
            return localOrHttpFactory.createDataSource().also { source ->
                delegate = source
                transferListeners.forEach(source::addTransferListener)
            }.open(dataSpec)
        }
        val sourceName = dataSpec.uri.pathSegments.firstOrNull() ?: throw IOException("missing source")
        val itemPath = dataSpec.uri.pathSegments.drop(1).joinToString("/")
        val mediaKey = MediaKey(SourceId(sourceName), itemPath)
        // A missing or unrecognised quality value falls back to EXHIGH.
        val quality = dataSpec.uri.getQueryParameter("quality")?.let { value ->
            QualityOption.entries.firstOrNull { it.wireValue == value }
        } ?: QualityOption.EXHIGH
        // Appending the quality gives each quality of one item its own cache entry, and both cache
        // layers look up this key rather than the URI.
        val cacheKey = "$mediaKey:${quality.wireValue}"
        val cacheDataSpec = dataSpec.buildUpon().setKey(cacheKey).build()
        downloadCacheFactory?.createDataSource()?.also { source ->
            transferListeners.forEach(source::addTransferListener)
            delegate = source
            // Any IOException from the download cache falls through to network resolution.
            try {
                return source.open(cacheDataSpec)
            } catch (_: IOException) {
                source.close()
                delegate = null
            }
        }
        val request = registry.requestFor(mediaKey, quality) ?: throw IOException("playback request not registered")
        // runBlocking holds the thread calling open until resolution finishes.
        val resolved = runBlocking { resolveStream(request, refreshNearExpiry = true) }
        val resolvedDataSpec = cacheDataSpec.buildUpon()
            .setUri(Uri.parse(resolved.url))
            .setHttpRequestHeaders(resolved.headers)
            .setKey(cacheKey)
            .build()
        val source = playbackFactory.createDataSource().also { created ->
            delegate = created
            transferListeners.forEach(created::addTransferListener)
        }
        // Only an HTTP 403 gets one retry with a freshly resolved address; other response codes
        // and IOExceptions reach the player.
        return try {
            source.open(resolvedDataSpec)
        } catch (error: HttpDataSource.InvalidResponseCodeException) {
            if (error.responseCode != 403) throw error
            // Forbidden: resolve the stream again and retry once with the new address.
            source.close()
            val refreshed = runBlocking { resolveStream(request, refreshNearExpiry = false) }
            if (refreshed.isPreview) {
                error("试听片段不能播放")
            }
            playbackFactory.createDataSource().also { replacement ->
                delegate = replacement
                transferListeners.forEach(replacement::addTransferListener)
            }.open(
                resolvedDataSpec.buildUpon()
                    .setUri(Uri.parse(refreshed.url))
                    .setHttpRequestHeaders(refreshed.headers)
                    .build(),
            )
        }
    }

    /**
     * Throws on preview results, so callers only receive full streams; registry failures surface
     * through getOrThrow.
     */
    private suspend fun resolveStream(request: PlaybackRequest, refreshNearExpiry: Boolean): ResolvedStream {
        val resolved = StreamResolutionPolicy.resolve({ registry.resolve(request).getOrThrow() }, refreshNearExpiry)
        if (resolved.isPreview) {
            error("试听片段不能播放")
        }
        return resolved
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val source = delegate ?: throw IOException("data source is not open")
        return source.read(buffer, offset, length)
    }

    /**
     * Still reports the last requested URI when no delegate exists, such as after close.
     */
    override fun getUri(): Uri? = delegate?.uri ?: currentUri

    override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()

    /**
     * Clearing delegate makes a later read throw until open runs again.
     */
    override fun close() {
        delegate?.close()
        delegate = null
    }
}
