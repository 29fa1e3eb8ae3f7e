/*
 * Loads lyrics once for the single track given at construction, in a coroutine started when the
 * view model is created, and publishes the outcome through state. State starts as loading. Unless
 * the scope is cancelled first, it is then replaced by either a document or an error message, both
 * with loading false.
 */
package com.ralmetix.cloudplayer.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LyricsViewModel(
    private val netease: NeteaseAccountSource,
    private val track: Track,
) : ViewModel() {
    private val mutableState = MutableStateFlow(LyricsUiState())
    val state: StateFlow<LyricsUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Tracks whose source id differs from the Netease source never reach getLyrics and get
            // a fixed error instead.
            if (track.key.sourceId != netease.sourceId) {
                mutableState.value = LyricsUiState(
                    loading = false,
                    error = "本地歌曲暂不支持网易云歌词",
                )
                return@launch
            }

            netease.getLyrics(track)
                .onSuccess { document ->
                    mutableState.value = LyricsUiState(document = document, loading = false)
                }
                .onFailure { error ->
                    // Cancellation must propagate instead of being shown as a lyrics error
                    if (error is CancellationException) throw error
                    // A failure with no message falls back to a fixed text, so error is never null
                    // here.
                    mutableState.value = LyricsUiState(
                        loading = false,
                        error = error.message ?: "歌词加载失败",
                    )
                }
        }
    }
}
