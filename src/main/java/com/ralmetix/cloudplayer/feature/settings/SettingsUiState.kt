/*
 * Immutable state for the settings screen: stored player settings, login state, a busy flag and an
 * optional message.
 */
package com.ralmetix.cloudplayer.feature.settings

import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.storage.PlayerSettings

data class SettingsUiState(
    val settings: PlayerSettings = PlayerSettings(),
    val auth: AuthState = AuthState.LoggedOut,
    val isBusy: Boolean = false,
    val message: String? = null
)
