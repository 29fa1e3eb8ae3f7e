/*
 * Defines downloads keyed by track and quality: callers enqueue, pause, resume or remove items and
 * observe the current list through the downloads flow.
 */
package com.ralmetix.cloudplayer.core.domain

import java.io.IOException
import kotlinx.coroutines.flow.Flow

interface DownloadRepository {
    val downloads: Flow<List<DownloadItem>>

    suspend fun enqueue(track: Track, quality: QualityOption): Result<Unit>
    suspend fun pause(track: Track, quality: QualityOption)
    /**
     * The Throws annotation only declares IOException for Java callers; Kotlin callers are not
     * forced to catch it.
     */
    @Throws(IOException::class)
    suspend fun resume(track: Track, quality: QualityOption)
    suspend fun remove(track: Track, quality: QualityOption)
    @Throws(IOException::class)
    suspend fun isAvailableOffline(track: Track, quality: QualityOption): Boolean
    suspend fun setWifiOnlyDownloads(enabled: Boolean)
}
