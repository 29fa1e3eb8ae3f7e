/*
 * Draws one playlist row with the name and track count on the left, then an open button. Every
 * playlist except liked also gets rename and delete icons. Open and delete call the view model
 * directly. Rename only writes the playlist and its current name into the editing and playlistName
 * states passed in by the caller, so the row itself never renames anything. Every button reads
 * isBusy from the shared state and is disabled while it is true.
 */
package com.ralmetix.cloudplayer.feature.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ralmetix.cloudplayer.core.domain.Playlist

internal class PlaylistRowContent(
    private val viewModel: AccountViewModel,
    private val playlist: Playlist,
    private val state: State<AccountUiState>,
    private val editing: MutableState<Playlist?>,
    private val playlistName: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left after the buttons, so a long name is
            // cut with an ellipsis instead of crowding them out.
            Column(modifier = Modifier.weight(1f)) {
                Text(playlist.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // For example, a trackCount of 12 renders as "12 首歌曲".
                Text("${playlist.trackCount} 首歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Reading state.value here during composition makes the row recompose when isBusy
            // changes.
            TextButton(onClick = { viewModel.openPlaylist(playlist) }, enabled = !state.value.isBusy) {
                Text("打开")
            }
            // The "liked" playlist can be neither renamed nor deleted
            if (playlist.key.itemId != "liked") {
                // The row sets editing before playlistName. Both are plain state writes, so the
                // row makes no rename call.
                IconButton(onClick = {
                    editing.value = playlist
                    playlistName.value = playlist.name
                }, enabled = !state.value.isBusy) {
                    Icon(Icons.Default.Edit, contentDescription = "重命名", modifier = Modifier.size(18.dp))
                }
                IconButton(onClick = { viewModel.deletePlaylist(playlist) }, enabled = !state.value.isBusy) {
                    Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
