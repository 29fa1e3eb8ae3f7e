/*
 * Pairs a track and quality with its download state, progress and optional error.
 */
package com.ralmetix.cloudplayer.core.domain

data class DownloadItem(
    val track: Track,
    val quality: QualityOption,
    val state: DownloadState,
    val progress: Float,
    val errorMessage: String? = null
)
