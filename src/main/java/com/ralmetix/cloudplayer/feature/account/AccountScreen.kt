/*
 * Shows the music account screen, driven by AccountViewModel state. When the user is not logged in
 * it shows a QR-code login card. Once logged in it shows the profile with sync and logout, a form
 * that creates or renames playlists, the playlist list, and the tracks of the opened playlist.
 * Every server action goes through a viewModel call, and the screen keeps only local UI state: the
 * typed name, the playlist being renamed and the track waiting for a target playlist. Playing and
 * downloading go out through the onPlay and onDownload callbacks, and availableTracks feeds the
 * bulk add.
 */
package com.ralmetix.cloudplayer.feature.account

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistKind
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.common.EmptyState
import com.ralmetix.cloudplayer.feature.common.ErrorState
import com.ralmetix.cloudplayer.feature.common.LoadingSkeleton
import com.ralmetix.cloudplayer.feature.common.SectionHeader
import com.ralmetix.cloudplayer.feature.common.SereinCard
import com.ralmetix.cloudplayer.feature.common.TrackRow

/**
 * State is collected with collectAsStateWithLifecycle, so collection pauses while the screen's
 * lifecycle is below started. Most buttons that call the view model check state.isBusy, so a
 * second request can't be started while one is running.
 */
@Composable
fun AccountScreen(viewModel: AccountViewModel, availableTracks: List<Track>, onPlay: (Track, List<Track>) -> Unit, onDownload: (Track) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These two values form the create/rename form together. A null editingPlaylist means the
    // button creates a playlist named editingPlaylistName. Otherwise it renames that playlist.
    var editingPlaylistName by remember { mutableStateOf("") }
    var editingPlaylist by remember { mutableStateOf<Playlist?>(null) }
    // The row track whose add button was tapped; a dialog then asks which playlist gets it.
    var addingTrack by remember { mutableStateOf<Track?>(null) }
    // Every section below adds its own items based on the current state, so the list is rebuilt
    // from state on each recomposition.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("网易云账号", style = MaterialTheme.typography.headlineMedium) }
        // The error item comes before the login branch, so a message shows in both the logged-out
        // and the logged-in layout.
        state.errorMessage?.let { message -> item { ErrorState(message) } }
        // Any state other than LoggedIn shows the login card, including Validating, Expired and
        // NetworkUnknown.
        if (state.auth !is AuthState.LoggedIn) {
            item {
                SereinCard {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
                        Text("网易云账号", style = MaterialTheme.typography.titleLarge)
                        Text(authLabel(state.auth), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // decodeByteArray returns null for bytes it can't decode, so a bad image
                        // just leaves out the picture while the status text and button still show.
                        state.qrSession?.let { qr ->
                            BitmapFactory.decodeByteArray(qr.imageBytes, 0, qr.imageBytes.size)?.asImageBitmap()?.let { image ->
                            Image(image, contentDescription = "网易云登录二维码", modifier = Modifier.fillMaxWidth().height(264.dp).padding(horizontal = 8.dp))
                            }
                        }
                        // qrStatus is the view model's text for the current scan step; when it is
                        // null no line is shown.
                        state.qrStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge) }
                        // isBusy disables the button and also swaps its label to the waiting text,
                        // so one flag covers both the running request and the display.
                        Button(onClick = viewModel::startQrLogin, enabled = !state.isBusy, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (state.isBusy) "等待扫码…" else "生成二维码") }
                        Text("请使用最新版网易云 App 扫描；如提示安全验证，请先在网易云 App 内完成确认后重新生成。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text("二维码只在此页面前台轮询；网络失败不会清除已有登录。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else {
            item {
                SereinCard {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Column(Modifier.weight(1f)) {
                                // The synced profile name comes first, then the name stored in
                                // LoggedIn, then a generic label. The cast holds because this
                                // branch only runs when auth is LoggedIn.
                                Text(state.profile?.nickname ?: (state.auth as AuthState.LoggedIn).nickname ?: "网易云用户", style = MaterialTheme.typography.titleLarge)
                                Text("用户 ID：${state.profile?.userId ?: (state.auth as AuthState.LoggedIn).userId}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            // This icon and the sync button below both call refresh.
                            IconButton(onClick = viewModel::refresh, enabled = !state.isBusy) { Icon(Icons.Default.QrCodeScanner, contentDescription = "刷新") }
                        }
                        // Sync and logout share the busy flag, so logout can't run while a sync is
                        // in progress.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Button(onClick = viewModel::refresh, enabled = !state.isBusy) { Text(if (state.isBusy) "同步中…" else "同步") }
                            OutlinedButton(onClick = viewModel::logout, enabled = !state.isBusy) { Text("退出") }
                        }
                    }
                }
            }
            item {
                SectionHeader("歌单", "创建和维护网易云服务器上的歌单")
                SereinCard {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(editingPlaylistName, { editingPlaylistName = it }, label = { Text(if (editingPlaylist == null) "新歌单名称" else "修改歌单名称") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The text is trimmed and blank results are dropped. For example, "
                            // Road  " becomes createPlaylist("Road") in create mode, or
                            // renamePlaylist(editing, "Road") in rename mode. Both fields are then
                            // cleared, which returns the form to create mode.
                            Button(onClick = { editingPlaylistName.trim().takeIf { it.isNotBlank() }?.let { name -> val editing = editingPlaylist; if (editing == null) viewModel.createPlaylist(name) else viewModel.renamePlaylist(editing, name); editingPlaylistName = ""; editingPlaylist = null } }, enabled = !state.isBusy && editingPlaylistName.isNotBlank()) { Text(if (editingPlaylist == null) "创建歌单" else "保存改名") }
                            // Cancel shows only in rename mode. It drops the chosen playlist and
                            // the typed text without calling the view model.
                            if (editingPlaylist != null) TextButton(onClick = { editingPlaylist = null; editingPlaylistName = "" }) { Text("取消") }
                        }
                    }
                }
            }
            // Rows are keyed by playlist.key.toString(), so each row keeps its identity when a
            // refresh reorders the list. An empty list shows a hint to sync instead.
            if (state.playlists.isEmpty()) item { EmptyState("同步后会显示你创建和收藏的歌单") } else items(state.playlists, key = { it.key.toString() }) { playlist ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Liked playlists get a heart icon and every other kind gets the download
                    // icon.
                    Icon(if (playlist.kind == PlaylistKind.LIKED) Icons.Default.Favorite else Icons.Default.FileDownload, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(playlist.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${playlist.trackCount} 首", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The label changes to the selected marker when this row's key matches the
                    // open playlist's key.
                    TextButton({ viewModel.openPlaylist(playlist) }, enabled = !state.isBusy) { Text(if (state.selectedPlaylist?.key == playlist.key) "已选" else "曲目") }
                    // Only CREATED playlists offer rename and delete. Rename copies the name into
                    // the form above, which switches the form to rename mode.
                    if (playlist.kind == PlaylistKind.CREATED) { TextButton({ editingPlaylist = playlist; editingPlaylistName = playlist.name }, enabled = !state.isBusy) { Text("改名") }; TextButton({ viewModel.deletePlaylist(playlist) }, enabled = !state.isBusy) { Text("删除") } }
                }
            }
            // The open playlist's header and tracks come after the whole playlist list, in the
            // same LazyColumn.
            state.selectedPlaylist?.let { selected ->
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = viewModel::closePlaylist) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                        Column(Modifier.weight(1f)) {
                            Text(selected.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${state.selectedTracks.size} 首歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Cached tracks can be added to any playlist except the liked one.
                    if (availableTracks.isNotEmpty() && selected.key.itemId != "liked") {
                        // The entire availableTracks list is sent in one addTracks call for the
                        // open playlist.
                        Button(onClick = { viewModel.addTracks(selected, availableTracks) }, enabled = !state.isBusy) { Text("把当前已缓存歌曲加入此歌单") }
                    }
                }
                // While loading with no tracks yet, a skeleton shows. When idle and still empty, a
                // hint shows. Once tracks exist, neither shows.
                if (state.isBusy && state.selectedTracks.isEmpty()) item { LoadingSkeleton() }
                if (!state.isBusy && state.selectedTracks.isEmpty()) item { EmptyState("暂无可播放歌曲") }
                // Tapping a row plays the track with all of selectedTracks as its list. The add
                // action only records the track, which opens the dialog below. The remove action
                // is offered only for CREATED playlists and is null for the rest.
                items(state.selectedTracks, key = { it.key.toString() }) { track -> TrackRow(track, false, onClick = { onPlay(track, state.selectedTracks) }, onDownload = { onDownload(track) }, onAddToPlaylist = { addingTrack = track }, onRemoveFromPlaylist = if (selected.kind == PlaylistKind.CREATED) { { viewModel.removeTrack(selected, track) } } else null, showRank = false) }
            }
        }
    }
    // The dialog sits outside the LazyColumn and shows whenever addingTrack is non-null.
    // Dismissing it, or picking any button, resets addingTrack to null.
    addingTrack?.let { track ->
        // The open playlist holds the track already, and the liked one is kept out as for the
        // bulk add, so the targets are the other created playlists.
        val targets = state.playlists.filter { it.kind == PlaylistKind.CREATED && it.key != state.selectedPlaylist?.key }
        // The confirm slot holds the cancel action. Choosing a target happens through the buttons
        // in the text area.
        AlertDialog(
            onDismissRequest = { addingTrack = null },
            confirmButton = { TextButton({ addingTrack = null }) { Text("取消") } },
            title = { Text("加入歌单") },
            text = {
                Column {
                    // With only the liked playlist and the open one present, targets is empty and
                    // this message takes the place of the buttons.
                    if (targets.isEmpty()) Text("没有其他可加入的歌单")
                    // addingTrack is cleared before addTracks runs, so the dialog closes on the
                    // next recomposition whatever the request's outcome.
                    targets.forEach { target -> TextButton({ addingTrack = null; viewModel.addTracks(target, listOf(track)) }) { Text(target.name) } }
                }
            },
        )
    }
}

/**
 * Maps each auth state to the status line on the login card. That card only shows for non-LoggedIn
 * states, so the LoggedIn branch is there to keep the when exhaustive.
 */
private fun authLabel(auth: AuthState): String = when (auth) {
    AuthState.LoggedOut -> "未登录"
    AuthState.Validating -> "正在验证登录状态"
    is AuthState.LoggedIn -> "已登录"
    AuthState.Expired -> "登录已过期，请重新扫码"
    // The label tells the user that the last login state is kept while the network is unreachable.
    AuthState.NetworkUnknown -> "网络不可用，保留上次登录状态"
}
