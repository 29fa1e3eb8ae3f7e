package com.ralmetix.cloudplayer.core.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.ralmetix.cloudplayer.core.domain.QualityOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PlayerSettingsStore(private val context: Context) {
    val settings: Flow<PlayerSettings> = context.cloudPlayerPreferences.data.map { preferences ->
        PlayerSettings(
            preferredQuality = QualityOption.entries.firstOrNull {
                // An absent or unrecognised stored quality falls back to EXHIGH, so a wireValue
                // that changes or disappears resets the user to that default.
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
        // Stored by enum name, so renaming a ThemeMode entry makes saved values read back as
        // SYSTEM. GlassEffectLevel behaves the same way, falling back to STANDARD.
        context.cloudPlayerPreferences.edit { it[Keys.THEME_MODE] = mode.name }
    }

    suspend fun setDynamicColor(enabled: Boolean) {
        context.cloudPlayerPreferences.edit { it[Keys.DYNAMIC_COLOR] = enabled }
    }

    suspend fun setGlassEffect(level: GlassEffectLevel) {
        context.cloudPlayerPreferences.edit { it[Keys.GLASS_EFFECT] = level.name }
    }

    /**
     * These key strings identify the saved data. Changing one orphans the old value, and the
     * setting reads as its default.
     */
    private object Keys {
        val PREFERRED_QUALITY = PreferencesKeys.stringKey("preferred_quality")
        val WIFI_ONLY = PreferencesKeys.booleanKey("wifi_only_downloads")
        val LYRIC_OFFSET_MS = PreferencesKeys.longKey("lyric_offset_ms")
        val THEME_MODE = PreferencesKeys.stringKey("theme_mode")
        val DYNAMIC_COLOR = PreferencesKeys.booleanKey("dynamic_color")
        val GLASS_EFFECT = PreferencesKeys.stringKey("glass_effect")
    }
}
