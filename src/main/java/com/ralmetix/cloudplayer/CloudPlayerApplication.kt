/*
 * Acts as the app's dependency container: each repository, store and client is built lazily on
 * first access and kept for the process lifetime, and one netease source is shared by playback,
 * downloads and the download manager. It also supplies Coil's image loader and wires the player
 * service at startup.
 */
package com.ralmetix.cloudplayer

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.ralmetix.cloudplayer.core.downloads.DownloadManagerHolder
import com.ralmetix.cloudplayer.core.downloads.Media3DownloadRepository
import com.ralmetix.cloudplayer.core.network.NetworkClient
import com.ralmetix.cloudplayer.core.player.CloudPlayerService
import com.ralmetix.cloudplayer.core.player.PlaybackResolverRegistry
import com.ralmetix.cloudplayer.core.storage.PlayerSettingsStore
import com.ralmetix.cloudplayer.core.storage.RecentPlaybackStore
import com.ralmetix.cloudplayer.core.storage.RoomAccountSnapshotStore
import com.ralmetix.cloudplayer.core.storage.RoomPlaybackStateStore
import com.ralmetix.cloudplayer.core.storage.SearchHistoryStore
import com.ralmetix.cloudplayer.core.storage.StorageModule
import com.ralmetix.cloudplayer.source.local.MediaStoreLocalLibraryRepository
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource

import java.io.File

class CloudPlayerApplication : Application(), ImageLoaderFactory {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build one database,
     * which the Room stores, localLibrary and downloads all reuse.
     */
    val database by lazy { StorageModule.database(this) }
    val credentials by lazy { StorageModule.credentialStore(this) }
    val network by lazy { NetworkClient() }
    val localLibrary by lazy {
        MediaStoreLocalLibraryRepository(
            context = this,
            database = database,
        )
    }
    val netease by lazy { NeteaseAccountSource(network, credentials) }
    /**
     * The registry receives a one-element set holding the same netease instance used for
     * downloads.
     */
    val playbackRegistry by lazy { PlaybackResolverRegistry(setOf(netease)) }
    val playbackStateStore by lazy { RoomPlaybackStateStore(database) }
    val accountSnapshots by lazy { RoomAccountSnapshotStore(database) }
    val settings by lazy { PlayerSettingsStore(this) }
    val searchHistory by lazy { SearchHistoryStore(this) }
    val recentPlayback by lazy { RecentPlaybackStore(this) }
    val downloads by lazy {
        Media3DownloadRepository(
            context = this,
            resolver = netease,
            database = database,
        )
    }

    /**
     * Coil calls this when it first needs its shared loader: the memory cache is capped at 15% of
     * available memory, and the disk cache at 256 * 1024 * 1024 = 268,435,456 bytes under
     * cacheDir/artwork.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizePercent(0.15)
                .build()
        }
        .diskCache {
            DiskCache.Builder()
                .directory(File(cacheDir, "artwork"))
                .maxSizeBytes(256L * 1024L * 1024L)
                .build()
        }
        .build()

    override fun onCreate() {
        super.onCreate()
        // Reading netease here forces network and credentials to be built at startup, and the
        // holder is configured before its cache-only factory is requested for the player service.
        DownloadManagerHolder.configure(netease)
        val downloadCacheFactory = DownloadManagerHolder.cacheOnlyFactory(this, netease)
        CloudPlayerService.configure(
            registry = playbackRegistry,
            playbackStateStore = playbackStateStore,
            downloadedCacheFactory = downloadCacheFactory,
        )
    }
}
