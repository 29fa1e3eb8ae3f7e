/*
 * Holds one reusable composable lambda that draws the auto-mirrored back arrow, so screens can
 * share a single instance.
 */
package com.ralmetix.cloudplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCloudPlayerRoot {
    // Back-navigation icon.
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
    }
}
