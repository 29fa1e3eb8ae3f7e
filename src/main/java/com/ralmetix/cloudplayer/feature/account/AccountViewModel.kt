/*
 * Drives an account screen by merging the account source's login state and the stored remote
 * playlists into one AccountUiState flow. It runs QR-code login by polling, reloads the profile
 * and playlists once logged in, opens a playlist's tracks and applies playlist edits. Each action
 * runs as a coroutine in viewModelScope, raises isBusy while it works and saves what the server
 * returns into the snapshot store. Failures become errorMessage text; opening a playlist falls
 * back to its cached items instead.
 */
package com.ralmetix.cloudplayer.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.QrLoginPoll
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.RoomAccountSnapshotStore
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource
import com.ralmetix.cloudplayer.source.netease.NeteaseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(
    private val netease: NeteaseAccountSource,
    private val snapshots: RoomAccountSnapshotStore
) : ViewModel() {
    /**
     * All changes go through update with copy, so coroutines that set different fields at once
     * don't overwrite each other's fields.
     */
    private val mutableState = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = mutableState.asStateFlow()
    /**
     * Kept so startQrLogin can tell that a poll is still running, and so logout and onCleared can
     * cancel it.
     */
    private var pollingJob: Job? = null
    /**
     * Holds the current playlist load so a newer openPlaylist call can cancel it.
     */
    private var playlistJob: Job? = null

    init {
        viewModelScope.launch {
            netease.authState.collect { auth ->
                mutableState.update { it.copy(auth = auth) }
                // Every LoggedIn emission starts a refresh, both from the QR flow and from any
                // LoggedIn value the auth state emits on its own.
                if (auth is AuthState.LoggedIn) refresh()
            }
        }
        viewModelScope.launch {
            // The stored playlists show before any network call finishes; refresh and write also
            // set playlists directly, and both paths carry the same server list.
            snapshots.observeRemotePlaylists().collect { playlists ->
                mutableState.update { it.copy(playlists = playlists) }
            }
        }
    }

    fun startQrLogin() {
        // A second login is refused while a poll runs or while any other busy operation is in
        // progress.
        if (pollingJob?.isActive == true || state.value.isBusy) return
        pollingJob = viewModelScope.launch {
            try {
                mutableState.update { it.copy(isBusy = true, qrStatus = "正在生成二维码", errorMessage = null) }
                val session = netease.beginQrLogin()
                mutableState.update { it.copy(qrSession = session, qrStatus = "请使用网易云 App 扫描二维码") }
                // Poll every two seconds until the code expires or the login completes.
                while (isActive) {
                    // The wait comes before each poll, so the first check happens two seconds
                    // after the code is shown; delay is also where cancellation takes effect.
                    delay(2_000)
                    when (val poll = netease.pollQrLogin(session)) {
                        QrLoginPoll.Waiting -> mutableState.update { it.copy(qrStatus = "等待扫码") }
                        QrLoginPoll.ScannedWaitingConfirmation -> mutableState.update { it.copy(qrStatus = "已扫码，请在手机上确认") }
                        QrLoginPoll.Expired -> {
                            mutableState.update { it.copy(qrStatus = "二维码已过期，请重新生成", isBusy = false) }
                            break
                        }
                        is QrLoginPoll.Succeeded -> {
                            mutableState.update { it.copy(profile = poll.profile, qrStatus = "登录成功", isBusy = false) }
                            break
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so logout or onCleared can stop this coroutine instead
                // of it being reported as an error; the busy flag it set is released first.
                mutableState.update { it.copy(isBusy = false) }
                throw error
            } catch (error: NeteaseException) {
                // With credentialsAccepted the login itself worked and only a later step failed,
                // so the status shows success; otherwise the last poll status stays as it was.
                mutableState.update {
                    it.copy(
                        qrStatus = if (error.credentialsAccepted) "登录成功，但账号内容同步失败，请稍后重试" else it.qrStatus,
                        isBusy = false,
                        errorMessage = error.message ?: if (error.credentialsAccepted) "账号内容同步失败" else "登录失败"
                    )
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Checked inside the coroutine, against the state at the moment it runs.
            if (state.value.auth !is AuthState.LoggedIn) return@launch
            mutableState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                val profile = netease.getCurrentUser()
                val playlists = netease.getUserPlaylists()
                val liked = netease.getLikedTracks()
                // Nothing is saved unless all three fetches succeed, so a failure partway keeps
                // the previous offline snapshot whole.
                snapshots.savePlaylists(playlists)
                snapshots.saveLikedTracks(liked)
                mutableState.update { it.copy(profile = profile, playlists = playlists, isBusy = false) }
                // Reads state after the update above, so an open playlist gets its tracks
                // reloaded; that load raises isBusy again on its own.
                state.value.selectedPlaylist?.let { openPlaylist(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                mutableState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = "登录已完成，但账号内容同步失败：" + (error.message ?: "已保留离线快照")
                    )
                }
            }
        }
    }

    fun openPlaylist(playlist: Playlist) {
        // A load still running for a playlist opened before is cancelled, so its late result
        // can't show under this one.
        playlistJob?.cancel()
        playlistJob = viewModelScope.launch {
            mutableState.update {
                it.copy(selectedPlaylist = playlist, selectedTracks = emptyList(), isBusy = true, errorMessage = null)
            }
            try {
                // The playlist whose item id is "liked" gets its tracks from the liked-tracks
                // call; every other playlist is read with a single getPlaylistItems call and no
                // further paging.
                val tracks = if (playlist.key.itemId == "liked") {
                    netease.getLikedTracks()
                } else {
                    netease.getPlaylistItems(playlist.key, 0, 1_000).items.map { it.track }
                }
                snapshots.savePlaylistItems(
                    playlist,
                    tracks.mapIndexed { index, track -> PlaylistItem(playlist.key, track, index) }
                )
                mutableState.update { it.copy(selectedTracks = tracks, isBusy = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                // A playlist with nothing cached shows an empty list along with the error.
                val cached = snapshots.loadPlaylistItems(playlist).map { it.track }
                mutableState.update {
                    it.copy(selectedTracks = cached, isBusy = false, errorMessage = error.message ?: "歌单加载失败，已显示离线快照")
                }
            }
        }
    }

    fun closePlaylist() = mutableState.update {
        it.copy(selectedPlaylist = null, selectedTracks = emptyList(), isBusy = false)
    }

    fun createPlaylist(name: String) = write { netease.createPlaylist(name) }

    fun renamePlaylist(playlist: Playlist, name: String) = write {
        netease.renamePlaylist(playlist, name)
    }

    fun deletePlaylist(playlist: Playlist) = write {
        netease.deletePlaylist(playlist)
        // After the server delete, the detail view is closed only when it showed that same
        // playlist, matched by key.
        if (state.value.selectedPlaylist?.key == playlist.key) closePlaylist()
    }

    fun addTracks(playlist: Playlist, tracks: List<Track>) = write {
        netease.addTracks(playlist, tracks)
        // openPlaylist starts its own coroutine, so this write finishes without waiting for the
        // tracks to reload.
        openPlaylist(playlist)
    }

    fun removeTrack(playlist: Playlist, track: Track) = write {
        // For the liked list, removing a track means un-liking it rather than editing a playlist.
        if (playlist.key.itemId == "liked") netease.like(track, false) else netease.removeTracks(playlist, listOf(track))
        openPlaylist(playlist)
    }

    fun logout() {
        // Cancelled first so the poll's cancellation handler clears isBusy before the session is
        // dropped.
        pollingJob?.cancel()
        viewModelScope.launch {
            netease.logout()
            snapshots.clearRemote()
            // auth is not reset here; the new value arrives through the authState collector
            // started in init.
            mutableState.update {
                it.copy(
                    qrSession = null,
                    qrStatus = null,
                    profile = null,
                    playlists = emptyList(),
                    selectedPlaylist = null,
                    selectedTracks = emptyList(),
                    errorMessage = null
                )
            }
        }
    }

    private fun write(operation: suspend () -> Unit) {
        // When logged out or busy, the request is dropped without any message.
        if (state.value.auth !is AuthState.LoggedIn || state.value.isBusy) return
        viewModelScope.launch {
            mutableState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                operation()
                // After each successful edit the playlist list is fetched again and saved, so
                // names and contents shown match the server; a failed operation skips this reload.
                val playlists = netease.getUserPlaylists()
                snapshots.savePlaylists(playlists)
                mutableState.update { it.copy(playlists = playlists, isBusy = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                mutableState.update {
                    it.copy(isBusy = false, errorMessage = error.message ?: "操作失败，服务器状态未改变")
                }
            }
        }
    }

    override fun onCleared() {
        pollingJob?.cancel()
        super.onCleared()
    }
}
