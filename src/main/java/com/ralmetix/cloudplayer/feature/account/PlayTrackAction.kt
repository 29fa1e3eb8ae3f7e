/*
 * Binds a track to a play callback that also receives the selected tracks.
 */
package com.ralmetix.cloudplayer.feature.account

import androidx.compose.runtime.State

import com.ralmetix.cloudplayer.core.domain.Track

internal class PlayTrackAction(private val onPlay: (Track, List<Track>) -> Unit, private val track: Track, private val state: State<AccountUiState>) : () -> Unit {
    /**
     * state.value is read on each call, so the selection passed is the current one, not the one at
     * construction.
     */
    override fun invoke() = onPlay(track, state.value.selectedTracks)
}
