/*
 * Enqueues a track for download at the quality currently set in settings, and on a failed result
 * shows its message, or a fixed fallback text, in a snackbar.
 */
package com.ralmetix.cloudplayer

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.settings.SettingsUiState

private suspend fun downloadTrack(
    app: CloudPlayerApplication,
    track: Track,
    settingsState: State<SettingsUiState>,
    snackbarHostState: SnackbarHostState,
) {
    app.downloads.enqueue(track, settingsState.value.settings.preferredQuality)
        .onFailure { error ->
            snackbarHostState.showSnackbar(error.message ?: "下载失败")
        }
}
