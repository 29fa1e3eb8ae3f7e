/*
 * Keeps the search screen's state in one flow. A collector started at construction mirrors stored
 * history into it, and setQuery edits the query. search runs one NetEase lookup at a time and
 * records the query only after success.
 */
package com.ralmetix.cloudplayer.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralmetix.cloudplayer.core.storage.SearchHistoryStore
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource
import com.ralmetix.cloudplayer.source.netease.NeteaseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** In-screen search over the NetEase catalog, with search history. */
class SearchViewModel(
    private val netease: NeteaseAccountSource,
    private val historyStore: SearchHistoryStore,
) : ViewModel() {

    private val mutableState = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so store changes from record or clear reach the
            // UI automatically.
            historyStore.history.collect { history ->
                mutableState.update { it.copy(history = history) }
            }
        }
    }

    fun setQuery(value: String) {
        mutableState.update {
            // A blank query also drops the previous results and error, so nothing stale stays
            // visible.
            if (value.isBlank()) {
                it.copy(query = value, results = emptyList(), hasSearched = false, error = null)
            } else {
                it.copy(query = value, error = null)
            }
        }
    }

    fun useHistory(value: String) {
        // Set first because search reads the query back from state.value.
        mutableState.update { it.copy(query = value) }
        search()
    }

    fun clearHistory() {
        viewModelScope.launch { historyStore.clear() }
    }

    fun search() {
        val query = state.value.query.trim()
        if (query.isBlank()) {
            mutableState.update { it.copy(results = emptyList(), hasSearched = false, error = null) }
            return
        }
        // Ignores the call while a lookup is in flight, so two searches never race on results.
        if (state.value.isLoading) return
        mutableState.update { it.copy(isLoading = true, hasSearched = true, error = null) }
        viewModelScope.launch {
            try {
                val page = netease.searchTracks(query)
                // Only reached after searchTracks returns, so failed searches never enter history;
                // the trimmed query is stored.
                historyStore.record(query)
                mutableState.update { it.copy(isLoading = false, results = page.items, error = null) }
            } catch (cause: CancellationException) {
                // Rethrown so cancelling viewModelScope stops the coroutine rather than surfacing
                // as a search error.
                throw cause
            } catch (cause: NeteaseException) {
                mutableState.update { it.copy(isLoading = false, error = cause.message ?: "搜索失败") }
            }
        }
    }
}
