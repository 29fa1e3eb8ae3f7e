/*
 * Snapshot of player state for the UI: current track, queue and index, playing flag, position and
 * duration, repeat mode as a Media3 Player constant, shuffle, error and quality.
 */
package com.ralmetix.cloudplayer.feature.player

import androidx.media3.common.Player
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.Track

data class PlayerUiState(
    val currentTrack: Track? = null,
    val queue: List<Track> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val shuffleEnabled: Boolean = false,
    val playbackError: String? = null,
    val actualQuality: QualityOption? = null,
)
