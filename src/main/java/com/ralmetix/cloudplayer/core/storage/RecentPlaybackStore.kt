/*
 * Keeps a most-recent-first list of media keys, capped at MAX_ENTRIES, as one newline-joined
 * string in a preferences DataStore; record rewrites it inside an edit transaction and keys
 * re-parses it on each emission.
 */
package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralmetix.cloudplayer.core.domain.MediaKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecentPlaybackStore(private val context: Context) {
    // Keys are stored as one newline-separated string, most recent first.
    val keys: Flow<List<MediaKey>> = context.recentPlaybackPreferences.data.map { preferences ->
        val current = preferences[KEY].orEmpty().split('\n').map { it.trim() }.filter { it.isNotBlank() }
        // Blank pieces, including the single empty piece from an absent value, were filtered out
        // above, so a new store emits an empty list.
        current.map { MediaKey.parse(it) }
    }

    suspend fun record(key: MediaKey) {
        context.recentPlaybackPreferences.edit { preferences ->
            val current = preferences[KEY].orEmpty().split('\n').map { it.trim() }.filter { it.isNotBlank() }
            // distinct keeps first occurrences, so recording B over A,B,C gives B,A,C rather than
            // a duplicate.
            preferences[KEY] = listOf(key.toString())
                .plus(current)
                .distinct()
                .take(MAX_ENTRIES)
                .joinToString("\n")
        }
    }

    companion object {
        const val MAX_ENTRIES = 30

        val KEY = stringPreferencesKey("media_keys")
    }
}

/**
 * The delegate gives one DataStore instance for this file name, which both the flow and record
 * share.
 */
val Context.recentPlaybackPreferences: DataStore<Preferences> by preferencesDataStore(name = "recent_playback")
