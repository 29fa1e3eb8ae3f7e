package com.ralmetix.cloudplayer.source.local

/**
 * Rescans the local library after the media store reports a change; the scan
 * result is discarded.
 */
internal suspend fun onMediaChange(repository: MediaStoreLocalLibraryRepository) {
    // Suspends until the scan finishes, so callers wait for the rescan.
    repository.scan()
}
