/*
 * Flips a track's liked state on the netease source based on the current liked-key set, then
 * refreshes the view model's liked list and reports the outcome in a snackbar.
 */
package com.ralmetix.cloudplayer

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.music.MusicViewModel
import com.ralmetix.cloudplayer.source.netease.NeteaseException

internal suspend fun toggleLike(
    track: Track,
    app: CloudPlayerApplication,
    musicViewModel: MusicViewModel,
    snackbarHostState: SnackbarHostState,
    likedKeys: State<Set<MediaKey>>,
) {
    try {
        val liked = track.key in likedKeys.value
        app.netease.like(track, !liked)
        musicViewModel.refreshLiked()
        snackbarHostState.showSnackbar(if (liked) "已取消喜欢" else "已添加到喜欢")
    } catch (error: NeteaseException) {
        snackbarHostState.showSnackbar(error.message ?: "喜欢操作失败")
    }
}
