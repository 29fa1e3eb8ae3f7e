package com.ralmetix.cloudplayer.core.storage

/** Strength of the "liquid glass" surface effect. */
enum class GlassEffectLevel { OFF, STANDARD, ENHANCED }
