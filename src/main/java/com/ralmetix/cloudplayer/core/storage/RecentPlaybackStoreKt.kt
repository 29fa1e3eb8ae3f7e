@file:JvmName("RecentPlaybackStoreKt")

package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.recentPlaybackPreferences: DataStore<Preferences> by preferencesDataStore(name = "recent_playback")
