/*
 * Immutable search screen snapshot; every field has a default, so the empty state takes no
 * arguments.
 */
package com.ralmetix.cloudplayer.feature.search

import com.ralmetix.cloudplayer.core.domain.Track

data class SearchUiState(
    val query: String = "",
    val history: List<String> = emptyList(),
    val results: List<Track> = emptyList(),
    val isLoading: Boolean = false,
    val hasSearched: Boolean = false,
    val error: String? = null,
)
