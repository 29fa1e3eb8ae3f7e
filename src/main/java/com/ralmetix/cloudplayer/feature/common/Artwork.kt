/*
 * Shows cover art from a URL with Coil. The caller's modifier is clipped to a g2Shape first. When
 * there is no image, while it loads, or if it fails, a tinted box with a music-note icon appears
 * in its place.
 */
package com.ralmetix.cloudplayer.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.ralmetix.cloudplayer.ui.theme.g2Shape

@Composable
fun Artwork(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
) {
    // Clipping once, before the branch, gives the placeholder and the loaded image the same
    // corners.
    val shapedModifier = modifier.clip(g2Shape(cornerRadius))
    // A null, empty or whitespace-only URL never starts a load.
    if (url.isNullOrBlank()) {
        ArtworkPlaceholder(shapedModifier, contentDescription)
    } else {
        SubcomposeAsyncImage(
            model = url,
            contentDescription = contentDescription,
            modifier = shapedModifier,
            loading = { ArtworkPlaceholder(Modifier.fillMaxSize(), contentDescription) },
            error = { ArtworkPlaceholder(Modifier.fillMaxSize(), contentDescription) },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun ArtworkPlaceholder(modifier: Modifier, contentDescription: String?) {
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.MusicNote,
            contentDescription = contentDescription,
        )
    }
}
