/*
 * Renders the music tab as one of three mutually exclusive views chosen from the view model's
 * state: an open collection, a local browse grouping, or the overview list. MusicScreen collects
 * MusicUiState and picks the view. The overview also keeps a local search query, while the other
 * two views render only from the state passed to them. User actions leave through view model
 * methods or through the onPlay and onDownload callbacks, and onPlay always receives the tapped
 * track plus the list it was shown in as the play queue.
 */
package com.ralmetix.cloudplayer.feature.music

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.DownloadState
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.common.Artwork
import com.ralmetix.cloudplayer.feature.common.EmptyState
import com.ralmetix.cloudplayer.feature.common.ErrorState
import com.ralmetix.cloudplayer.feature.common.SectionHeader
import com.ralmetix.cloudplayer.feature.common.SereinCard
import com.ralmetix.cloudplayer.feature.common.TrackRow

/**
 * Entry point for the tab. hasAudioPermission gates only the permission card, the refresh button
 * and one empty-state hint; the collection and browse views render from whatever state holds.
 */
@Composable
fun MusicScreen(
    viewModel: MusicViewModel,
    hasAudioPermission: Boolean,
    onRequestAudioPermission: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onDownload: (Track) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen does not recompose from updates while hidden.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Back is intercepted only while a collection or a browse mode is showing; on the overview it
    // falls through to the host. Both cases call closeCollection, whereas the browse header's own
    // back button calls selectMode(OVERVIEW) instead.
    BackHandler(enabled = state.selectedTitle != null || state.browseMode != MusicBrowseMode.OVERVIEW) {
        viewModel.closeCollection()
    }
    // If a title is selected and a browse mode is also set, the collection wins and the browse
    // view stays hidden behind it.
    if (state.selectedTitle != null) {
        MusicCollectionScreen(
            state = state,
            onBack = { viewModel.closeCollection() },
            onPlay = onPlay,
            onDownload = onDownload,
        )
        // Returning here skips the remember call below, so the search query leaves composition and
        // starts empty again when the overview comes back.
        return
    }
    if (state.browseMode != MusicBrowseMode.OVERVIEW) {
        MusicBrowseScreen(
            state = state,
            onBack = { viewModel.selectMode(MusicBrowseMode.OVERVIEW) },
            onPlay = onPlay,
            onDownload = onDownload,
        )
        return
    }
    var query by remember { mutableStateOf("") }
    // Recomputed only when the track list or the query changes. Matching is case-insensitive
    // against the title, any artist name, the album name or the folder path, and a null album or
    // folder never matches. Example: " rock " trims to "rock" and keeps a track whose folder path
    // is "/Music/Rock".
    val filteredLocal = remember(state.localTracks, query) {
        val q = query.trim()
        // A blank or whitespace-only query returns the original list unfiltered.
        if (q.isBlank()) state.localTracks
        else state.localTracks.filter {
            it.title.contains(q, ignoreCase = true) ||
                it.artists.any { artist -> artist.name.contains(q, ignoreCase = true) } ||
                it.album?.name?.contains(q, ignoreCase = true) == true ||
                it.folderPath?.contains(q, ignoreCase = true) == true
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Text("音乐", style = MaterialTheme.typography.headlineMedium)
        }
        // The button does not request anything itself; it only invokes the caller's callback.
        if (!hasAudioPermission) {
            item {
                SereinCard {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("需要音乐权限才能读取本地歌曲")
                        Text("只读取 MediaStore 音频，不会修改文件。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Button(onClick = onRequestAudioPermission) { Text("授予权限") }
                    }
                }
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text("搜索本地音乐") },
                    leadingIcon = { Icon(Icons.Default.AudioFile, null) },
                    modifier = Modifier.weight(1f),
                )
                // Refresh stays disabled until permission is granted, while the search field
                // remains usable on tracks already in state.
                IconButton(onClick = viewModel::scan, enabled = hasAudioPermission) {
                    Icon(Icons.Default.Refresh, null)
                }
            }
        }
        item {
            // Picking any chip makes browseMode non-OVERVIEW, so the next composition replaces
            // this list with MusicBrowseScreen.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(end = 8.dp)) {
                item { BrowseChip("歌曲", MusicBrowseMode.LOCAL_SONGS, state.browseMode, viewModel::selectMode, Icons.Default.AudioFile) }
                item { BrowseChip("专辑", MusicBrowseMode.ALBUMS, state.browseMode, viewModel::selectMode, Icons.Default.Album) }
                item { BrowseChip("歌手", MusicBrowseMode.ARTISTS, state.browseMode, viewModel::selectMode, Icons.Default.LibraryMusic) }
                item { BrowseChip("文件夹", MusicBrowseMode.FOLDERS, state.browseMode, viewModel::selectMode, Icons.Default.Folder) }
            }
        }
        state.error?.let { item { ErrorState(it) } }
        item { SectionHeader("我的音乐", "最近播放、喜欢和下载") }
        // The recent count is the number of stored keys; the liked count is the size of
        // likedTracks.
        item { CollectionCard("最近播放", "${state.recentKeys.size} 首", Icons.Default.History, viewModel::openRecent) }
        item { CollectionCard("喜欢的音乐", "${state.likedTracks.size} 首", Icons.Default.Favorite, viewModel::openLiked) }
        // Only entries in COMPLETED state are counted; downloads in any other state are left out
        // of the figure.
        item { CollectionCard("下载", "${state.downloads.count { it.state == DownloadState.COMPLETED }} 首已完成", Icons.Default.Download, viewModel::openDownloads) }

        item { SectionHeader("本地歌单", if (state.localPlaylists.isEmpty()) "创建歌单管理自己的播放顺序" else "${state.localPlaylists.size} 个歌单") }
        if (state.localPlaylists.isEmpty()) {
            item { EmptyState("暂无本地歌单", "创建后会显示在这里") }
        } else {
            // Local and remote playlists share this LazyColumn with the tracks, and LazyColumn
            // rejects duplicate keys, so key strings must stay unique across all of them.
            items(state.localPlaylists, key = { it.key.toString() }) { playlist ->
                PlaylistCard(playlist, viewModel::openLocalPlaylist)
            }
        }

        item { SectionHeader("网易云歌单", if (state.remotePlaylists.isEmpty()) "登录后同步歌单快照" else "${state.remotePlaylists.size} 个歌单") }
        if (state.remotePlaylists.isEmpty()) {
            // The hint depends on auth: LoggedIn suggests refreshing, any other auth state
            // suggests logging in.
            item {
                EmptyState(
                    "暂无网易云歌单",
                    if (state.auth is AuthState.LoggedIn) "账号已登录，稍后刷新设置页" else "在设置中扫码登录后同步",
                )
            }
        } else {
            items(state.remotePlaylists, key = { it.key.toString() }) { playlist ->
                PlaylistCard(playlist, viewModel::openRemotePlaylist)
            }
        }

        // The count is taken from the filtered list, so it shrinks as the query narrows.
        item { SectionHeader("本地歌曲", "${filteredLocal.size} 首可播放") }
        if (filteredLocal.isEmpty()) {
            item { EmptyState("没有本地歌曲", if (hasAudioPermission) "尝试重新扫描或检查系统音乐权限" else "先授予音乐权限") }
        } else {
            // The queue is the filtered list, so playback continues only through the current
            // search results.
            items(filteredLocal, key = { it.key.toString() }) { track ->
                TrackRow(track = track, active = false, onClick = { onPlay(track, filteredLocal) }, onDownload = { onDownload(track) })
            }
        }
    }
}

/**
 * Lists the opened collection from selectedTracks and isLoadingCollection; it loads nothing itself
 * and only reports back through onBack.
 */
@Composable
private fun MusicCollectionScreen(
    state: MusicUiState,
    onBack: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onDownload: (Track) -> Unit,
) {
    val tracks = state.selectedTracks
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Column(modifier = Modifier.weight(1f)) {
                    // MusicScreen shows this view only when selectedTitle is non-null; orEmpty
                    // just satisfies the nullable type.
                    Text(state.selectedTitle.orEmpty(), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${tracks.size} 首歌曲", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (state.isLoadingCollection) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.5.dp)
            }
        }
        state.error?.let { item { ErrorState(it) } }
        // The two placeholders are mutually exclusive: loading with no tracks shows the loading
        // text, and finished with no tracks shows the empty text. Once any track is present,
        // neither appears, though the header spinner can still run.
        if (state.isLoadingCollection && tracks.isEmpty()) {
            item { Text("正在加载") }
        }
        if (!state.isLoadingCollection && tracks.isEmpty()) {
            item { Text("暂无歌曲") }
        }
        // Each track gets the whole collection as its queue, so playback continues in collection
        // order.
        items(tracks, key = { it.key.toString() }) { track ->
            TrackRow(track = track, active = false, onClick = { onPlay(track, tracks) }, onDownload = { onDownload(track) })
        }
    }
}

/**
 * Groups the local tracks by the current browse mode and lists each group under its own header,
 * with a back button that returns to the overview.
 */
@Composable
private fun MusicBrowseScreen(
    state: MusicUiState,
    onBack: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onDownload: (Track) -> Unit,
) {
    val tracks = state.localTracks
    // Recomputed only when the mode or the track list changes. Each group is a title paired with
    // its tracks, and groupBy keeps the groups in first-appearance order.
    val groups = remember(state.browseMode, tracks) {
        when (state.browseMode) {
            MusicBrowseMode.LOCAL_SONGS -> listOf("全部歌曲" to tracks)
            // Groups by album name, since album keys read back from Room are per track; tracks
            // without an album share one bucket titled from the fallback.
            MusicBrowseMode.ALBUMS -> tracks.groupBy { it.album?.name ?: "unknown" }
                .map { entry -> (entry.value.firstOrNull()?.album?.name ?: "未知专辑") to entry.value }
            // A track is emitted once per artist, so it can sit in several groups, and a track
            // with no artists appears in none. Example: track t by A and B yields (A, t) and (B,
            // t), which group into A → [t] and B → [t].
            MusicBrowseMode.ARTISTS -> tracks.flatMap { track -> track.artists.map { it.name to track } }
                .groupBy({ it.first }, { it.second })
                .map { it.key to it.value }
            // Tracks with no folder path share the fallback folder group.
            MusicBrowseMode.FOLDERS -> tracks.groupBy { it.folderPath ?: "未知文件夹" }.map { it.key to it.value }
            else -> emptyList()
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Column(Modifier.weight(1f)) {
                    Text(browseTitle(state.browseMode), style = MaterialTheme.typography.titleLarge)
                    Text("${tracks.size} 首本地歌曲", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // LOCAL_SONGS always yields one group, even with zero tracks. This text therefore appears
        // only for the other modes when they produce no groups.
        if (groups.isEmpty()) {
            item { Text("暂无内容") }
        } else {
            // Different albums can share a name, so the group index keeps header keys unique.
            groups.forEachIndexed { index, (title, groupTracks) ->
                item(key = "header:$index:$title") {
                    SectionHeader(title, "${groupTracks.size} 首歌曲")
                }
                // Keys carry the group title because in artist mode the same track appears under
                // several headers, and keys must be unique across the whole list. The queue is
                // only this group's tracks.
                items(groupTracks, key = { "$title:${it.key}" }) { track ->
                    TrackRow(track = track, active = false, onClick = { onPlay(track, groupTracks) }, onDownload = { onDownload(track) })
                }
            }
        }
    }
}

/**
 * OVERVIEW falls through to the generic label, though MusicScreen never shows the browse view in
 * that mode.
 */
private fun browseTitle(mode: MusicBrowseMode): String = when (mode) {
    MusicBrowseMode.LOCAL_SONGS -> "本地歌曲"
    MusicBrowseMode.ALBUMS -> "本地专辑"
    MusicBrowseMode.ARTISTS -> "本地歌手"
    MusicBrowseMode.FOLDERS -> "本地文件夹"
    else -> "音乐"
}

/**
 * The chip is marked selected when its mode equals the current one. Clicking always forwards its
 * own mode, even when it is already selected.
 */
@Composable
private fun BrowseChip(
    label: String,
    mode: MusicBrowseMode,
    selected: MusicBrowseMode,
    onSelect: (MusicBrowseMode) -> Unit,
    icon: ImageVector,
) {
    FilterChip(
        selected = selected == mode,
        onClick = { onSelect(mode) },
        label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
    )
}

@Composable
private fun CollectionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // The whole card is the click target, and the icon is tinted with the theme's primary color.
    SereinCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * The click passes the playlist back, so one handler serves both local and remote lists.
 */
@Composable
private fun PlaylistCard(
    playlist: Playlist,
    onClick: (Playlist) -> Unit,
) {
    SereinCard(onClick = { onClick(playlist) }) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Artwork(
                playlist.artworkUrl,
                playlist.name,
                Modifier.size(56.dp),
            )
            Column(Modifier.weight(1f)) {
                Text(playlist.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // Shows the playlist's own trackCount rather than a count of loaded tracks; the
                // owner line below appears only when ownerName is non-null.
                Text("${playlist.trackCount} 首歌曲", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                playlist.ownerName?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
