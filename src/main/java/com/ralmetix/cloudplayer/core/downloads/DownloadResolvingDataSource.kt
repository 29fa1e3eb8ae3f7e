/*
 * Serves Media3 playback for URIs of the custom SCHEME by resolving them into real HTTP streams,
 * and passes any other URI to a general fallback source. open decides the route, then stores the
 * chosen source in delegate, and read, getUri, getResponseHeaders and close all forward to it. For
 * SCHEME URIs, the path and query become a PlaybackRequest. The resolver turns that request into a
 * URL and headers under StreamResolutionPolicy, and the HTTP source opens the result. Registered
 * transfer listeners are kept so that every delegate built later, including the one made for a 403
 * retry, receives them.
 */
package com.ralmetix.cloudplayer.core.downloads

import android.content.Context
import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.player.StreamResolutionPolicy

import java.io.IOException

import kotlinx.coroutines.runBlocking

@UnstableApi
class DownloadResolvingDataSource(
    private val resolver: PlaybackResolver,
    private val fallbackFactory: DataSource.Factory,
    private val httpFactory: DefaultHttpDataSource.Factory,
) : DataSource {
    private var currentUri: Uri? = null
    private var delegate: DataSource? = null
    /**
     * Listeners are kept here because a delegate may not exist yet when they are added, and each
     * open builds a new one.
     */
    private val transferListeners = mutableListOf<TransferListener>()

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        delegate?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        currentUri = dataSpec.uri
        // URIs of any other scheme skip resolution and go to the fallback source unchanged.
        if (dataSpec.uri.scheme != SCHEME) {
            delegate = fallbackFactory.createDataSource().also { source ->
                transferListeners.forEach(source::addTransferListener)
            }
            return delegate!!.open(dataSpec)
        }

        // The first path segment is the source id and the rest, joined by "/", is the item id. For
        // example, the path /s1/album/7 gives source "s1" and item "album/7". An empty path
        // throws.
        val sourceId = SourceId(dataSpec.uri.pathSegments.firstOrNull() ?: throw IOException("missing source"))
        val itemId = dataSpec.uri.pathSegments.drop(1).joinToString("/")
        val key = MediaKey(sourceId, itemId)
        // A missing or unrecognised quality parameter falls back to EXHIGH instead of failing.
        val quality = dataSpec.uri.getQueryParameter("quality")?.let { value -> QualityOption.entries.firstOrNull { it.wireValue == value } } ?: QualityOption.EXHIGH
        val request = PlaybackRequest(Track(key, itemId), quality)
        delegate = httpFactory.createDataSource().also { source ->
            transferListeners.forEach(source::addTransferListener)
        }
        // The cache key joins the media key with the quality wire value, so each quality of one
        // item is cached separately.
        return openResolved(dataSpec, request, "$key:${quality.wireValue}")
    }

    private fun openResolved(
        dataSpec: DataSpec,
        request: PlaybackRequest,
        cacheKey: String,
    ): Long {
        // open is synchronous, so the suspend resolution blocks the loading thread until it
        // finishes.
        val stream = runBlocking {
            resolveStream(request, refreshNearExpiry = true)
        }
        val resolvedSpec = dataSpec
            .buildUpon()
            .setUri(Uri.parse(stream.url))
            .setHttpRequestHeaders(stream.headers)
            .setKey(cacheKey)
            .build()
        return try {
            delegate!!.open(resolvedSpec)
        } catch (error: HttpDataSource.InvalidResponseCodeException) {
            // A rejected URL (403) is resolved once more and retried with a fresh source.
            if (error.responseCode != 403) throw error
            // The rejected source is closed before it is replaced, so it is not left open.
            delegate!!.close()
            delegate = httpFactory.createDataSource().also { source ->
                transferListeners.forEach(source::addTransferListener)
            }
            val refreshedStream = runBlocking {
                // The retry resolves with refreshNearExpiry false rather than true. Only the URI
                // and headers change, so the cache key is kept. A second failure propagates to the
                // caller.
                resolveStream(request, refreshNearExpiry = false)
            }
            delegate!!.open(
                resolvedSpec.buildUpon()
                    .setUri(Uri.parse(refreshedStream.url))
                    .setHttpRequestHeaders(refreshedStream.headers)
                    .build(),
            )
        }
    }

    private suspend fun resolveStream(
        request: PlaybackRequest,
        refreshNearExpiry: Boolean,
    ): ResolvedStream {
        // getOrThrow turns a failed resolver result into an exception, which surfaces from open.
        return StreamResolutionPolicy.resolve(
            { resolver.resolve(request).getOrThrow() },
            refreshNearExpiry,
        )
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Reading before open or after close throws rather than returning zero.
        return (delegate ?: throw IOException("data source is not open")).read(buffer, offset, length)
    }

    /**
     * Falls back to the requested URI when no delegate is open.
     */
    override fun getUri(): Uri? = delegate?.uri ?: currentUri

    override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()

    override fun close() {
        delegate?.close()
        // Clearing delegate makes later reads fail until open is called again.
        delegate = null
    }

    class Factory(
        context: Context,
        private val resolver: PlaybackResolver,
    ) : DataSource.Factory {
        /**
         * One HTTP factory is shared, and the fallback wraps it, so both routes use the same user
         * agent and redirect setting.
         */
        private val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Serein-Music/0.1")
            .setAllowCrossProtocolRedirects(true)
        private val fallbackFactory = DefaultDataSource.Factory(context, httpFactory)

        override fun createDataSource(): DataSource {
            return DownloadResolvingDataSource(resolver, fallbackFactory, httpFactory)
        }
    }

    companion object {
        const val SCHEME = "cloudplayer-download"
    }
}
