/*
 * Groups the theme's extra colors that Material's color scheme lacks.
 */
package com.ralmetix.cloudplayer.ui.theme

import androidx.compose.ui.graphics.Color

data class CloudPlayerSemanticColors(
    val lyricHighlight: Color,
    val disabledContent: Color,
    val disabledContainer: Color
)
