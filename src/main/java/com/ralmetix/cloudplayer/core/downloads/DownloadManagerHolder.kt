package com.ralmetix.cloudplayer.core.downloads

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager

import com.ralmetix.cloudplayer.core.domain.PlaybackResolver

import java.io.File

/**
 * Holds the process's one download cache and Media3 DownloadManager. Downloads are written to a
 * cache that never evicts, keyed by "<source>:<item>:<quality>" like the player's stream cache, so
 * the player can read a finished download by the same key.
 */
@UnstableApi
object DownloadManagerHolder {
    private var resolver: PlaybackResolver? = null
    private var cache: SimpleCache? = null
    private var manager: DownloadManager? = null

    /**
     * Sets the resolver the downloads are fetched through. The manager's data source holds the
     * resolver, so a different resolver gets a new manager, and a new cache once the earlier one has
     * let go of its folder.
     */
    @Synchronized
    fun configure(resolver: PlaybackResolver) {
        if (this.resolver === resolver) return
        cache?.release()
        manager = null
        cache = null
        this.resolver = resolver
    }

    /**
     * A source that reads only what the download cache holds: with no upstream, a range that was
     * never downloaded fails to open, and StreamResolvingDataSource then resolves the stream online.
     */
    fun cacheOnlyFactory(context: Context, resolver: PlaybackResolver): DataSource.Factory {
        configure(resolver)
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(null)
            .setCacheWriteDataSinkFactory(null)
    }

    /**
     * The shared DownloadManager, built on first use; it fetches through DownloadResolvingDataSource
     * and reports to listeners on the looper of the thread that first asks (the main thread there).
     */
    @Synchronized
    fun get(context: Context, resolver: PlaybackResolver): DownloadManager {
        configure(resolver)
        return manager ?: DownloadManager(
            context.applicationContext,
            StandaloneDatabaseProvider(context.applicationContext),
            cache(context),
            DownloadResolvingDataSource.Factory(context.applicationContext, resolver),
            // The manager's own download thread runs each download's writer directly.
            Runnable::run,
        ).also {
            // A new manager starts paused until DownloadService resumes it; no such service runs
            // here, so downloads are let go at once and held back only by the network requirement.
            it.resumeDownloads()
            manager = it
        }
    }

    /**
     * One SimpleCache for the download folder, because SimpleCache refuses a second instance on the
     * same directory. Kept under filesDir, which the system does not clear like cacheDir.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.applicationContext.filesDir, DOWNLOAD_FOLDER),
        NoOpCacheEvictor(),
        StandaloneDatabaseProvider(context.applicationContext),
    ).also { cache = it }

    /** Folder under filesDir that holds the downloaded bytes. */
    const val DOWNLOAD_FOLDER = "downloads"
}
