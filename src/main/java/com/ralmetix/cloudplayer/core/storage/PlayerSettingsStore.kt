/*
 * Persists player settings in a Preferences DataStore named player_settings and exposes them as a
 * Flow of PlayerSettings. Reads map each key back to a typed value. When a key is absent, or
 * stored enum text matches no entry, the value falls back to the same default PlayerSettings
 * declares. Each setter edits a single key, so the settings Flow emits a new snapshot with only
 * that value changed. Enums are stored as strings: quality by its wireValue, theme and glass level
 * by their constant name.
 */
package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralmetix.cloudplayer.core.domain.QualityOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields one DataStore per process for this file name, and every
 * read and edit below goes through it.
 */
private val Context.cloudPlayerPreferences: DataStore<Preferences> by preferencesDataStore(
    name = "player_settings"
)

class PlayerSettingsStore(private val context: Context) {
    val settings: Flow<PlayerSettings> = context.cloudPlayerPreferences.data.map { preferences ->
        PlayerSettings(
            preferredQuality = QualityOption.entries.firstOrNull {
                // A stored string that equals no entry's wireValue falls back to EXHIGH rather
                // than failing.
                it.wireValue == preferences[Keys.PREFERRED_QUALITY]
            } ?: QualityOption.EXHIGH,
            wifiOnlyDownloads = preferences[Keys.WIFI_ONLY] ?: true,
            lyricOffsetMs = preferences[Keys.LYRIC_OFFSET_MS] ?: 0L,
            themeMode = preferences[Keys.THEME_MODE]?.let { value ->
                ThemeMode.entries.firstOrNull { it.name == value }
            } ?: ThemeMode.SYSTEM,
            dynamicColor = preferences[Keys.DYNAMIC_COLOR] ?: true,
            glassEffect = preferences[Keys.GLASS_EFFECT]?.let { value ->
                GlassEffectLevel.entries.firstOrNull { it.name == value }
            } ?: GlassEffectLevel.STANDARD,
        )
    }

    suspend fun setPreferredQuality(quality: QualityOption) {
        context.cloudPlayerPreferences.edit { it[Keys.PREFERRED_QUALITY] = quality.wireValue }
    }

    suspend fun setWifiOnlyDownloads(enabled: Boolean) {
        context.cloudPlayerPreferences.edit { it[Keys.WIFI_ONLY] = enabled }
    }

    suspend fun setLyricOffsetMs(offsetMs: Long) {
        context.cloudPlayerPreferences.edit { it[Keys.LYRIC_OFFSET_MS] = offsetMs }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Stored by constant name, so renaming a ThemeMode entry makes previously saved values
        // read back as SYSTEM.
        context.cloudPlayerPreferences.edit { it[Keys.THEME_MODE] = mode.name }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.cloudPlayerPreferences.edit { it[Keys.DYNAMIC_COLOR] = enabled }
    }

    suspend fun setGlassEffect(level: GlassEffectLevel) {
        // Same name-based storage as theme mode; an unknown saved name reads back as STANDARD.
        context.cloudPlayerPreferences.edit { it[Keys.GLASS_EFFECT] = level.name }
    }

    // These strings are the on-disk key names; changing one leaves the old stored value unread, so
    // the setting reads as its default.
    private object Keys {
        val PREFERRED_QUALITY = stringPreferencesKey("preferred_quality")
        val WIFI_ONLY = booleanPreferencesKey("wifi_only_downloads")
        val LYRIC_OFFSET_MS = longPreferencesKey("lyric_offset_ms")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val DYNAMIC_COLOR = booleanPreferencesKey("dynamic_color")
        val GLASS_EFFECT = stringPreferencesKey("glass_effect")
    }
}
