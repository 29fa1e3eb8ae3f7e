/*
 * Saves and loads one playback snapshot; load may return null, so callers need a fallback.
 */
package com.ralmetix.cloudplayer.core.domain

interface PlaybackStateStore {
    suspend fun load(): PlaybackSnapshot?
    suspend fun save(snapshot: PlaybackSnapshot)
}
