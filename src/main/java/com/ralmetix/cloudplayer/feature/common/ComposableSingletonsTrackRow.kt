package com.ralmetix.cloudplayer.feature.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Created once at top level, so every row reuses one lambda; the label is read by accessibility
 * services.
 */
internal val downloadIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = "下载"
    )
}

internal val removeIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "移除"
    )
}
