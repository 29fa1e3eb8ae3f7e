/*
 * Function object that forwards each position in milliseconds unchanged to the controller's
 * seekTo.
 */
package com.ralmetix.cloudplayer

import com.ralmetix.cloudplayer.feature.player.PlayerUiController

private class PlayerSeekFunction(
    private val receiver: PlayerUiController,
) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        receiver.seekTo(positionMs)
    }
}
