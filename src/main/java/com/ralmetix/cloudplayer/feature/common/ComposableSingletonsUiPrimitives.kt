package com.ralmetix.cloudplayer.feature.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null description marks the icon as decorative, so accessibility services skip it.
 */
internal val libraryMusicIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.LibraryMusic,
        contentDescription = null
    )
}
