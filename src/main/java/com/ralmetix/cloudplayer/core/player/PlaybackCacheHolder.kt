/*
 * Lazily creates one process-wide SimpleCache under the app cache directory and hands the same
 * instance to every caller, using double-checked locking.
 */
package com.ralmetix.cloudplayer.core.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object PlaybackCacheHolder {
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; above this size the evictor drops the least recently
     * used data.
     */
    private const val MAX_BYTES = 512L * 1024 * 1024

    @Volatile
    private var cache: SimpleCache? = null

    fun get(context: Context): SimpleCache = cache ?: synchronized(this) {
        cache ?: SimpleCache(
            File(context.applicationContext.cacheDir, "playback-cache"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { cache = it }
    }
}
