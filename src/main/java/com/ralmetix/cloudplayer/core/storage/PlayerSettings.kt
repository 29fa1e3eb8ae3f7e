/*
 * Immutable snapshot of player settings; these defaults are the same values PlayerSettingsStore
 * falls back to when a key is missing.
 */
package com.ralmetix.cloudplayer.core.storage

import com.ralmetix.cloudplayer.core.domain.QualityOption

data class PlayerSettings(
    val preferredQuality: QualityOption = QualityOption.EXHIGH,
    val wifiOnlyDownloads: Boolean = true,
    val lyricOffsetMs: Long = 0,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = true,
    val glassEffect: GlassEffectLevel = GlassEffectLevel.STANDARD,
)
