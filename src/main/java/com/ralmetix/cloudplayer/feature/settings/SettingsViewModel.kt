/*
 * Keeps a single settings screen state that merges the stored player settings with the account's
 * auth state, and sends user changes back to the settings store or the account source. Two
 * collectors started at construction copy each upstream flow into its own field of the state.
 * Setters only write to the store and rely on the settings collector to echo the new value back.
 * Account refresh and logout mark the state busy, run their network and snapshot calls in
 * sequence, post a message and always clear the busy flag.
 */
package com.ralmetix.cloudplayer.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel
import com.ralmetix.cloudplayer.core.storage.PlayerSettingsStore
import com.ralmetix.cloudplayer.core.storage.RoomAccountSnapshotStore
import com.ralmetix.cloudplayer.core.storage.ThemeMode
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource
import com.ralmetix.cloudplayer.source.netease.NeteaseException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(
    private val settingsStore: PlayerSettingsStore,
    private val netease: NeteaseAccountSource,
    private val snapshots: RoomAccountSnapshotStore,
) : ViewModel() {
    /**
     * Both collectors and every action write here through update, which retries atomically, so one
     * writer's copy never drops another writer's field.
     */
    private val mutableState = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = mutableState.asStateFlow()

    init {
        // The store flow is the source of truth, and the state only reflects it once this
        // collector has delivered a value.
        viewModelScope.launch { settingsStore.settings.collect { settings -> mutableState.update { it.copy(settings = settings) } } }
        viewModelScope.launch { netease.authState.collect { auth -> mutableState.update { it.copy(auth = auth) } } }
    }

    fun clearMessage() = mutableState.update { it.copy(message = null) }

    fun setQuality(quality: QualityOption) { viewModelScope.launch { settingsStore.setPreferredQuality(quality) } }
    /**
     * Inverts whatever value the state holds at call time, so a second call made before the store
     * echoes the first one inverts the same value again.
     */
    fun toggleWifiOnly() { viewModelScope.launch { settingsStore.setWifiOnlyDownloads(!state.value.settings.wifiOnlyDownloads) } }
    fun setThemeMode(mode: ThemeMode) { viewModelScope.launch { settingsStore.setThemeMode(mode) } }
    fun setDynamicColor(enabled: Boolean) { viewModelScope.launch { settingsStore.setDynamicColor(enabled) } }
    fun setGlassEffect(level: GlassEffectLevel) { viewModelScope.launch { settingsStore.setGlassEffect(level) } }

    fun refreshAccount() {
        viewModelScope.launch {
            // Auth is read from the collected state, so this does nothing until the auth collector
            // has delivered a logged-in value. isBusy is never set in that case.
            if (state.value.auth !is AuthState.LoggedIn) return@launch
            mutableState.update { it.copy(isBusy = true, message = null) }
            try {
                // Playlists are saved before liked tracks are fetched, so a failure in the second
                // request still keeps the newly saved playlists.
                val playlists = netease.getUserPlaylists()
                snapshots.savePlaylists(playlists)
                val likes = netease.getLikedTracks()
                snapshots.saveLikedTracks(likes)
                mutableState.update { it.copy(message = "账号内容已刷新") }
            } catch (e: CancellationException) {
                // Cancellation must propagate instead of being reported as a sync failure
                throw e
            } catch (e: NeteaseException) {
                // Only NeteaseException is reported here. Other exceptions leave the coroutine,
                // with isBusy still reset by the finally block.
                mutableState.update { it.copy(message = "登录已完成，但账号内容同步失败：${e.message ?: "已保留离线快照"}") }
            } finally {
                mutableState.update { it.copy(isBusy = false) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            mutableState.update { it.copy(isBusy = true, message = null) }
            try {
                // There is no catch here, so a failed logout skips clearing the snapshots and
                // posting the message, while the finally block still resets isBusy.
                netease.logout()
                snapshots.clearRemote()
                mutableState.update { it.copy(message = "已退出登录") }
            } finally { mutableState.update { it.copy(isBusy = false) } }
        }
    }
}
