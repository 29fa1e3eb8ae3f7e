package com.ralmetix.cloudplayer.core.domain

/**
 * Lists the lifecycle states a download item can be in.
 */
enum class DownloadState {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    CANCELED,
    REMOVED
}
