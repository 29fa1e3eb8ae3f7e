package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept as one top-level delegate because DataStore permits a single active instance per file.
 */
private val Context.cloudPlayerPreferences: DataStore<Preferences> by preferencesDataStore(
    name = "player_settings"
)
