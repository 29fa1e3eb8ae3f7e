/*
 * Backs the music browsing screen: it merges the local library, account snapshots, downloads,
 * recent-play keys and login state into one MusicUiState that the UI reads through state. The
 * open* functions fill selectedTracks for the collection being shown. Remote playlists and liked
 * tracks come from the network when logged in, are written to the snapshot store, and fall back to
 * stored snapshots on a NeteaseException. Loads that can take time run in collectionJob, so only
 * the most recent one can write its result. The recent view is resolved against the tracks already
 * held in state.
 */
package com.ralmetix.cloudplayer.feature.music

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.DownloadRepository
import com.ralmetix.cloudplayer.core.domain.DownloadState
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.RecentPlaybackStore
import com.ralmetix.cloudplayer.core.storage.RoomAccountSnapshotStore
import com.ralmetix.cloudplayer.source.local.MediaStoreLocalLibraryRepository
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource
import com.ralmetix.cloudplayer.source.netease.NeteaseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MusicViewModel(
    private val localLibrary: MediaStoreLocalLibraryRepository,
    private val snapshots: RoomAccountSnapshotStore,
    private val downloadsRepository: DownloadRepository,
    private val netease: NeteaseAccountSource,
    private val recentPlayback: RecentPlaybackStore,
) : ViewModel() {
    /**
     * The single source of UI state; every write goes through update, which retries its lambda if
     * another coroutine changed the value first, so the many collectors below never overwrite each
     * other's fields.
     */
    private val mutableState = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = mutableState.asStateFlow()
    // The open collection's load. Opening another collection or going back cancels it, so a late
    // result never lands under another title.
    private var collectionJob: Job? = null

    /**
     * Each source is collected in its own coroutine so one flow's emissions never wait on
     * another's; all of them end when viewModelScope is cancelled.
     */
    init {
        viewModelScope.launch {
            localLibrary.tracks.collect { tracks -> mutableState.update { it.copy(localTracks = tracks) } }
        }
        viewModelScope.launch {
            localLibrary.observePlaylists().collect { playlists -> mutableState.update { it.copy(localPlaylists = playlists) } }
        }
        viewModelScope.launch {
            snapshots.observeRemotePlaylists().collect { playlists -> mutableState.update { it.copy(remotePlaylists = playlists) } }
        }
        viewModelScope.launch {
            downloadsRepository.downloads.collect { downloads -> mutableState.update { it.copy(downloads = downloads) } }
        }
        viewModelScope.launch {
            recentPlayback.keys.collect { keys -> mutableState.update { it.copy(recentKeys = keys) } }
        }
        viewModelScope.launch {
            netease.authState.collect { auth ->
                mutableState.update { it.copy(auth = auth) }
                // Runs on every LoggedIn emission, but loadLikedFromSnapshot only fills
                // likedTracks while it is empty, so repeated emissions do not replace a list that
                // is already loaded.
                if (auth is AuthState.LoggedIn) loadLikedFromSnapshot()
            }
        }
        // Also runs without a login, so a signed-out user still sees the last stored liked list.
        viewModelScope.launch { loadLikedFromSnapshot() }
    }

    fun clearError() {
        mutableState.update { it.copy(error = null) }
    }

    /**
     * Clears the whole selection along with the mode so the new mode never shows tracks or a title
     * left over from the previous collection.
     */
    fun selectMode(mode: MusicBrowseMode) {
        mutableState.update {
            it.copy(
                browseMode = mode,
                selectedPlaylist = null,
                selectedTitle = null,
                selectedTracks = emptyList(),
                error = null,
            )
        }
    }

    fun scan() {
        viewModelScope.launch {
            // scan returns a Result; only a failure changes state here, using a fixed message when
            // the exception has none.
            localLibrary.scan().onFailure { error ->
                mutableState.update { it.copy(error = error.message ?: "扫描本地音乐失败") }
            }
        }
    }

    fun openLocalPlaylist(playlist: Playlist) {
        // Cancel before launching so the older load cannot finish after this one and replace its
        // tracks.
        collectionJob?.cancel()
        collectionJob = viewModelScope.launch {
            // The selection is reset before loading, so the UI shows the new title with an empty
            // list and a loading flag rather than the previous collection's tracks.
            mutableState.update {
                it.copy(
                    selectedPlaylist = playlist,
                    selectedTitle = playlist.name,
                    selectedTracks = emptyList(),
                    isLoadingCollection = true,
                    error = null,
                )
            }
            // Items are ordered by their position field, not by the order the repository returns;
            // positions 2, 0, 1 come out as 0, 1, 2.
            val tracks = localLibrary.getPlaylistItems(playlist).sortedBy { it.position }.map { it.track }
            mutableState.update { it.copy(selectedTracks = tracks, isLoadingCollection = false) }
        }
    }

    fun openRemotePlaylist(playlist: Playlist) {
        collectionJob?.cancel()
        collectionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(
                    selectedPlaylist = playlist,
                    selectedTitle = playlist.name,
                    selectedTracks = emptyList(),
                    isLoadingCollection = true,
                    error = null,
                )
            }
            try {
                // The login state is read once, when the load starts. When logged in, items are
                // fetched with the arguments 0 and 1_000 and saved to the snapshot store before
                // display, so a later offline open finds the same list.
                val items = if (state.value.auth is AuthState.LoggedIn) {
                    netease.getPlaylistItems(playlist.key, 0, 1_000).items.also {
                        snapshots.savePlaylistItems(playlist, it)
                    }
                } else {
                    snapshots.loadPlaylistItems(playlist)
                }
                mutableState.update {
                    it.copy(selectedTracks = items.sortedBy { item -> item.position }.map { item -> item.track }, isLoadingCollection = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                // On a network failure the stored items are shown in the order the store returns
                // them, and the error message tells the user they are seeing the offline copy.
                val cached = snapshots.loadPlaylistItems(playlist)
                mutableState.update {
                    it.copy(
                        selectedTracks = cached.map { item -> item.track },
                        isLoadingCollection = false,
                        error = error.message ?: "歌单加载失败，已显示离线快照",
                    )
                }
            }
        }
    }

    fun openLiked() {
        collectionJob?.cancel()
        collectionJob = viewModelScope.launch {
            mutableState.update {
                it.copy(
                    browseMode = MusicBrowseMode.LIKED,
                    selectedPlaylist = null,
                    selectedTitle = "喜欢的音乐",
                    selectedTracks = emptyList(),
                    isLoadingCollection = true,
                    error = null,
                )
            }
            try {
                val liked = if (state.value.auth is AuthState.LoggedIn) {
                    netease.getLikedTracks().also { tracks ->
                        snapshots.saveLikedTracks(tracks)
                        // likedTracks is refreshed here as well as selectedTracks, because
                        // knownTracks and loadLikedFromSnapshot read that field.
                        mutableState.update { it.copy(likedTracks = tracks) }
                    }
                } else {
                    snapshots.loadLikedTracks()
                }
                mutableState.update {
                    it.copy(
                        selectedTracks = liked,
                        isLoadingCollection = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                val cached = snapshots.loadLikedTracks()
                mutableState.update {
                    it.copy(
                        selectedTracks = cached,
                        isLoadingCollection = false,
                        error = error.message ?: "喜欢列表加载失败，已显示离线快照",
                    )
                }
            }
        }
    }

    fun openRecent() {
        // The index is built from the state as it is now, before the update. With recentKeys [a,
        // b, c] and only a and c known, selectedTracks becomes [a, c]: the order follows
        // recentKeys and unknown keys are dropped.
        val trackIndex = knownTracks().associateBy { it.key }
        mutableState.update {
            it.copy(
                browseMode = MusicBrowseMode.RECENT,
                selectedPlaylist = null,
                selectedTitle = "最近播放",
                selectedTracks = it.recentKeys.mapNotNull(trackIndex::get),
                error = null,
            )
        }
    }

    fun openDownloads() {
        mutableState.update {
            it.copy(
                browseMode = MusicBrowseMode.DOWNLOADS,
                selectedPlaylist = null,
                selectedTitle = "下载",
                selectedTracks = it.downloads.filterNot { download -> download.state == DownloadState.REMOVED }.map { download -> download.track },
                error = null,
            )
        }
    }

    /**
     * Cancels any pending collection load and returns to the overview. error is left as it is, so
     * a message from the load stays visible.
     */
    fun closeCollection() {
        collectionJob?.cancel()
        mutableState.update {
            it.copy(
                browseMode = MusicBrowseMode.OVERVIEW,
                selectedPlaylist = null,
                selectedTitle = null,
                selectedTracks = emptyList(),
                isLoadingCollection = false,
            )
        }
    }

    fun refreshAccount() {
        viewModelScope.launch {
            // Syncing needs a login, so a signed-out user gets no network calls and no error.
            if (state.value.auth !is AuthState.LoggedIn) return@launch
            try {
                // Playlists are saved before liked tracks are fetched, so if the second call fails
                // the new playlists are kept and reach the UI through observeRemotePlaylists.
                snapshots.savePlaylists(netease.getUserPlaylists())
                val liked = netease.getLikedTracks()
                snapshots.saveLikedTracks(liked)
                mutableState.update { it.copy(likedTracks = liked, error = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                // The sync error is framed as a partial success, because the login itself has
                // already completed.
                mutableState.update { it.copy(error = "登录已完成，但账号内容同步失败：${error.message ?: "已保留离线快照"}") }
            }
        }
    }

    fun refreshLiked() {
        viewModelScope.launch {
            // Unlike refreshAccount, this does not check auth; a failed call only sets error and
            // leaves likedTracks unchanged.
            try {
                val liked = netease.getLikedTracks()
                snapshots.saveLikedTracks(liked)
                mutableState.update { it.copy(likedTracks = liked, error = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NeteaseException) {
                mutableState.update { it.copy(error = error.message ?: "喜欢列表刷新失败") }
            }
        }
    }

    fun recordPlayed(track: Track) {
        // Only the key is recorded; recentKeys then reaches state through the keys flow collected
        // in init.
        viewModelScope.launch { recentPlayback.record(track.key) }
    }

    fun createLocalPlaylist(name: String) {
        // The name is trimmed first, so "  Rock " creates "Rock", and a name that is blank after
        // trimming returns without launching anything.
        val cleanName = name.trim()
        if (cleanName.isBlank()) return
        viewModelScope.launch { localLibrary.createPlaylist(cleanName) }
    }

    fun removeLocalPlaylist(playlist: Playlist) {
        viewModelScope.launch {
            localLibrary.deletePlaylist(playlist)
            // Runs only after the delete returns, so the screen leaves the deleted playlist
            // instead of still showing it.
            closeCollection()
        }
    }

    private suspend fun loadLikedFromSnapshot() {
        val liked = snapshots.loadLikedTracks()
        // Fills likedTracks only while it is empty, so a list already fetched from the network is
        // never replaced by the older snapshot.
        mutableState.update { state -> if (state.likedTracks.isEmpty()) state.copy(likedTracks = liked) else state }
    }

    /**
     * Every track the state currently holds, with duplicates removed by key; the first occurrence
     * wins, so a local track is kept over a liked, downloaded or selected track with the same key.
     */
    private fun knownTracks(): List<Track> =
        (
            state.value.localTracks +
                state.value.likedTracks +
                state.value.downloads.map { it.track } +
                state.value.selectedTracks
        ).distinctBy { it.key }
}
