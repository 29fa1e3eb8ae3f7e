package com.ralmetix.cloudplayer.feature.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.common.Artwork
import com.ralmetix.cloudplayer.feature.common.SereinCard
import com.ralmetix.cloudplayer.feature.common.downloadIcon

/** One search result: artwork, title, artists and album, with a play and a download button. */
@Composable
fun SongRow(
    track: Track,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
) {
    SereinCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Artwork(track.artworkUrl, contentDescription = null, modifier = Modifier.size(52.dp), cornerRadius = 14.dp)
            Column(Modifier.weight(1f)) {
                Text(track.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Artists and album share one line; a track without either shows the unknown-artist
                // text.
                Text(
                    listOfNotNull(track.artists.joinToString("、") { it.name }.ifBlank { null }, track.album?.name)
                        .joinToString(" · ")
                        .ifBlank { "未知艺术家" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onPlay) { Icon(Icons.Default.PlayArrow, contentDescription = "播放") }
            IconButton(onClick = onDownload, content = downloadIcon)
        }
    }
}
