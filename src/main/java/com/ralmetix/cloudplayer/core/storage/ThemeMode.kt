/*
 * Lists the theme choices: follow the system, light or dark.
 */
package com.ralmetix.cloudplayer.core.storage

enum class ThemeMode { SYSTEM, LIGHT, DARK }
