/*
 * Abstract Room database whose four accessors hand out the DAOs for tracks, playlists, playback
 * and download bindings.
 */
package com.ralmetix.cloudplayer.core.storage

import androidx.room.RoomDatabase

abstract class CloudDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun playbackDao(): PlaybackDao
    abstract fun downloadBindingDao(): DownloadBindingDao
}
