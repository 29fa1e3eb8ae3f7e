/*
 * Pairs a track with the quality at which it should be played.
 */
package com.ralmetix.cloudplayer.core.domain

data class PlaybackRequest(
    val track: Track,
    val quality: QualityOption,
)
