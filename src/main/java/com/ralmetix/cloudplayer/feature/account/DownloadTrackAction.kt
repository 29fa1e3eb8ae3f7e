/*
 * Binds one track to a download callback, so each call passes that fixed track.
 */
package com.ralmetix.cloudplayer.feature.account

import com.ralmetix.cloudplayer.core.domain.Track

internal class DownloadTrackAction(private val onDownload: (Track) -> Unit, private val track: Track) : () -> Unit {
    override fun invoke() = onDownload(track)
}
