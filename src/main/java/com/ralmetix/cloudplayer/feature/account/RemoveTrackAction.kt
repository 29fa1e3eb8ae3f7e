/*
 * Binds a playlist and a track so that invoking it calls viewModel.removeTrack with exactly those
 * two.
 */
package com.ralmetix.cloudplayer.feature.account

import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.Track

internal class RemoveTrackAction(private val viewModel: AccountViewModel, private val playlist: Playlist, private val track: Track) : () -> Unit {
    override fun invoke() = viewModel.removeTrack(playlist, track)
}
