/*
 * Wraps the view model's closePlaylist call as a no-argument callback.
 */
package com.ralmetix.cloudplayer.feature.account

internal class ClosePlaylistAction(private val viewModel: AccountViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePlaylist()
}
