/*
 * Keeps recent search queries in a Preferences DataStore and publishes them as a Flow of lists;
 * record rewrites the stored string inside an edit transaction, and clear drops the key so the
 * flow emits an empty list.
 */
package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.searchHistoryPreferences by preferencesDataStore(name = "search_history")

// Queries are kept newest first in a single newline-separated string.
class SearchHistoryStore(private val context: Context) {
    val history: Flow<List<String>> = context.searchHistoryPreferences.data.map { preferences ->
        preferences[HISTORY_KEY].orEmpty().split('\n').map(String::trim).filter(String::isNotBlank)
    }

    suspend fun record(query: String) {
        val normalized = query.trim()
        // Blank input throws before anything is written.
        require(normalized.isNotBlank()) { "搜索内容不能为空" }
        context.searchHistoryPreferences.edit { preferences ->
            val current = preferences[HISTORY_KEY].orEmpty().split('\n').map(String::trim).filter(String::isNotBlank)
            // distinct keeps the first copy, so repeating a query moves it to the front: stored
            // b,a plus a gives a,b,a, then a,b.
            preferences[HISTORY_KEY] = listOf(normalized).plus(current).distinct().take(MAX_ENTRIES).joinToString("\n")
        }
    }

    suspend fun clear() {
        context.searchHistoryPreferences.edit { preferences -> preferences.remove(HISTORY_KEY) }
    }

    private companion object {
        val HISTORY_KEY = stringPreferencesKey("queries")
        const val MAX_ENTRIES = 20
    }
}
