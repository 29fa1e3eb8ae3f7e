/*
 * Compose screens for the audio player: a compact bar, a full now-playing page, a queue editor and
 * a synced lyrics view. Each screen reads a snapshot of PlayerUiState and, where needed, a
 * progress StateFlow, and sends user actions out through PlayerUiController methods or callback
 * lambdas rather than changing playback itself. Most of the UI is wrapped in key(track.key), so
 * the composition state inside it is rebuilt when the current track changes. Time display in the
 * now-playing and lyrics screens goes through formatTime, and repeat modes become text through
 * repeatModeLabel.
 */
package com.ralmetix.cloudplayer.feature.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel
import com.ralmetix.cloudplayer.feature.common.Artwork
import com.ralmetix.cloudplayer.feature.common.EmptyState
import com.ralmetix.cloudplayer.feature.common.ErrorState
import com.ralmetix.cloudplayer.feature.common.LoadingState
import com.ralmetix.cloudplayer.feature.common.SectionHeader
import com.ralmetix.cloudplayer.feature.common.TrackRow
import com.ralmetix.cloudplayer.source.netease.NeteaseAccountSource
import com.ralmetix.cloudplayer.ui.theme.LocalCloudPlayerSemanticColors
import com.ralmetix.cloudplayer.ui.theme.g2Shape
import com.ralmetix.cloudplayer.ui.theme.GlassSurface
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.flow.StateFlow

@Composable
fun MiniPlayer(
    state: PlayerUiState,
    glassEffect: GlassEffectLevel = GlassEffectLevel.STANDARD,
    hazeState: HazeState? = null,
    onOpen: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    // With no current track the function returns before emitting anything, so the bar takes no
    // space at all.
    val track = state.currentTrack ?: return
    // Keying on the track discards the subtree's remembered state, including the AnimatedContent
    // transition, when the track changes, so the new track starts from a fresh state.
    key(track.key) {
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onOpen)
                .semantics {
                    // The whole surface is one clickable button, so screen readers get a single
                    // description naming the track instead of reading each child.
                    contentDescription = "打开正在播放：${track.title}"
                },
            level = glassEffect,
            shape = g2Shape(20.dp),
            hazeState = hazeState,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Artwork(track.artworkUrl, track.title, Modifier.size(44.dp))
                // weight(1f) lets the text column take whatever width the artwork and play button
                // leave, so long titles ellipsize instead of pushing the button off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = track.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Artist names are joined with the enumeration comma, e.g. A and B give "A、B";
                    // an empty list or blank names fall back to the placeholder artist text.
                    Text(
                        text = track.artists.joinToString("、") { it.name }.ifBlank { "未知艺术家" },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onTogglePlay) {
                    // Only the icon swap is animated, keyed on isPlaying; the click still goes
                    // straight to onTogglePlay, which decides what to do.
                    AnimatedContent(
                        targetState = state.isPlaying,
                        label = "mini-player-play-state",
                    ) { playing ->
                        Icon(
                            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playing) "暂停" else "播放",
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun NowPlayingScreen(
    state: PlayerUiState,
    controller: PlayerUiController,
    glassEffect: GlassEffectLevel = GlassEffectLevel.STANDARD,
    hazeState: HazeState? = null,
    liked: Boolean,
    likeEnabled: Boolean,
    actualQuality: QualityOption?,
    onLike: () -> Unit,
    onDownload: () -> Unit,
    downloadEnabled: Boolean,
    onOpenLyrics: () -> Unit,
    onOpenQueue: () -> Unit,
) {
    // Progress is collected separately from state, so position ticks recompose this screen without
    // PlayerUiState having to change.
    val progress by controller.progress.collectAsStateWithLifecycle()
    val track = state.currentTrack
    // A missing track shows the empty placeholder and returns early, so everything below can treat
    // track as non-null.
    if (track == null) {
        EmptyState("还没有正在播放", "从查找或音乐页选择一首歌曲")
        return
    }
    key(track.key) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Artwork(track.artworkUrl, track.title, Modifier.size(260.dp), cornerRadius = 28.dp)
                Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall)
                Text(
                    track.artists.joinToString("、") { it.name }.ifBlank { "未知艺术家" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Only a source id of exactly "netease" shows the quality line; every other source
                // is labelled as a local file. A null actualQuality shows the still-resolving text
                // rather than hiding the line.
                if (track.key.sourceId.value == "netease") {
                    Text(
                        actualQuality?.label?.let { "实际音质 · $it" } ?: "实际音质 · 解析中",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    Text(
                        "本地文件",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val duration = progress.durationMs
                    // A duration of zero or less hides both the slider and the time row, because
                    // 0f..0f would be an empty slider range.
                    if (duration > 0) {
                        // The value is clamped into 0..duration so it always lies inside
                        // valueRange, e.g. position 185000 with duration 180000 shows 180000.
                        // Every drag change calls seekTo with the float truncated to whole
                        // milliseconds.
                        Slider(
                            value = progress.positionMs.coerceIn(0, duration).toFloat(),
                            onValueChange = { controller.seekTo(it.toLong()) },
                            valueRange = 0f..duration.toFloat(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(formatTime(progress.positionMs), style = MaterialTheme.typography.labelSmall)
                            Text(formatTime(duration), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        IconButton(onClick = controller::previous) { Icon(Icons.Filled.SkipPrevious, "上一首") }
                        // The choice between pause and resume uses isPlaying from the state at
                        // click time, so the button follows whatever the controller last reported.
                        IconButton(onClick = { if (state.isPlaying) controller.pause() else controller.resume() }) {
                            AnimatedContent(state.isPlaying, label = "now-playing-play-state") { playing ->
                                Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "暂停" else "播放")
                            }
                        }
                        IconButton(onClick = controller::next) { Icon(Icons.Filled.SkipNext, "下一首") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // When likeEnabled or downloadEnabled is false the button is shown but
                        // ignores clicks; the liked flag only picks the filled or outlined icon
                        // and its description.
                        IconButton(onClick = onLike, enabled = likeEnabled) {
                            Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (liked) "取消喜欢" else "喜欢")
                        }
                        IconButton(onClick = onDownload, enabled = downloadEnabled) {
                            Icon(Icons.Filled.Download, "下载")
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = onOpenLyrics, modifier = Modifier.weight(1f)) { Text("歌词") }
                        TextButton(onClick = onOpenQueue, modifier = Modifier.weight(1f)) { Text("队列") }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shuffle and repeat are toggled by the controller; these buttons only
                        // show the current state back from PlayerUiState.
                        TextButton(onClick = controller::toggleShuffle) {
                            Text(if (state.shuffleEnabled) "随机：开" else "随机：关")
                        }
                        TextButton(onClick = controller::cycleRepeat) {
                            Text(repeatModeLabel(state.repeatMode))
                        }
                    }
                    // Any non-null playbackError is shown under the controls as text; clearing it
                    // is left to whoever produces the state.
                    state.playbackError?.let { error ->
                        Text("播放失败：$error", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

@Composable
fun QueueScreen(state: PlayerUiState, controller: PlayerUiController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("播放队列", style = MaterialTheme.typography.titleLarge)
                Text(
                    "${state.queue.size} 首歌曲",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Sorting is disabled for fewer than two tracks and clearing for an empty queue, since
            // neither would change anything.
            TextButton(onClick = controller::sortByTitle, enabled = state.queue.size > 1) {
                Text("排序")
            }
            TextButton(onClick = controller::clear, enabled = state.queue.isNotEmpty()) {
                Text("清空")
            }
        }
        if (state.queue.isEmpty()) {
            EmptyState("队列为空", "播放歌曲后会在这里显示接下来的内容", Modifier.fillMaxWidth())
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Item keys come from the track key's string form; LazyColumn requires unique
                // keys, so the queue must not hold two entries whose keys print the same.
                itemsIndexed(state.queue, key = { _, item -> item.key.toString() }) { index, track ->
                    val isCurrent = track.key == state.currentTrack?.key
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            // TrackRow gets a one-based number for display, while playIndex gets
                            // the zero-based list position.
                            TrackRow(
                                track = track,
                                index = index + 1,
                                active = isCurrent,
                                onClick = { controller.playIndex(index) },
                            )
                        }
                        // The up button is disabled on the first row and the down button on the
                        // last, so these buttons never pass move a target outside 0..lastIndex.
                        IconButton(onClick = { controller.move(index, index - 1) }, enabled = index > 0) {
                            Icon(Icons.Filled.ArrowUpward, "上移")
                        }
                        IconButton(onClick = { controller.move(index, index + 1) }, enabled = index < state.queue.lastIndex) {
                            Icon(Icons.Filled.ArrowDownward, "下移")
                        }
                        // Removal goes by track key, not by index, so it names the track even if
                        // positions shift before the call lands.
                        IconButton(onClick = { controller.remove(track.key) }) {
                            Icon(Icons.Filled.Close, "移出队列")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LyricsScreen(
    track: Track,
    progress: StateFlow<PlayerProgress>,
    offsetMs: Long,
    netease: NeteaseAccountSource,
    onSeek: (Long) -> Unit,
    onOffsetChange: (Long) -> Unit,
) {
    // The model and list state are remembered per track key, so switching tracks creates a new
    // LyricsViewModel and a fresh scroll position instead of reusing the old track's lyrics.
    val viewModel = remember(track.key) { LyricsViewModel(netease, track) }
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val document = uiState.document
    val error = uiState.error
    val colors = LocalCloudPlayerSemanticColors.current
    val listState = remember(track.key) { LazyListState() }
    val playbackProgress by progress.collectAsStateWithLifecycle()
    // The offset is added to the player position before matching lines, so a positive offset makes
    // lyrics advance earlier: at position 9700 with offset 300, lines up to 10000 count as
    // started.
    val effectivePosition = playbackProgress.positionMs + offsetMs
    val activeLine by remember(document, effectivePosition) {
        derivedStateOf {
            // indexOfLast finds the last line whose start is at or before the effective position;
            // when none has started it yields -1, which coerceAtLeast turns into 0 so the first
            // line is highlighted. Only a null document gives -1.
            document?.lines?.indexOfLast { it.startMs <= effectivePosition }?.coerceAtLeast(0) ?: -1
        }
    }
    LaunchedEffect(track.key) {
        // 切换音轨时回到列表顶部
        listState.scrollToItem(index = 0)
    }
    // Runs once per loaded document and jumps without animation, using the effective position at
    // the moment the document arrives; a -1 result, meaning no line has started yet, leaves the
    // list where it is.
    LaunchedEffect(document) {
        // 歌词载入后直接跳到当前播放行
        val target = document?.lines?.indexOfLast { it.startMs <= effectivePosition } ?: -1
        if (target >= 0) {
            listState.scrollToItem(target)
        }
    }
    // Rerunning on each activeLine change keeps the highlighted line on screen during playback.
    LaunchedEffect(document, activeLine) {
        if (activeLine >= 0) {
            // 活动行不在可见范围内时平滑滚动到该行
            val visible = listState.layoutInfo.visibleItemsInfo
            val firstVisible = visible.firstOrNull()?.index ?: activeLine
            val lastVisible = visible.lastOrNull()?.index ?: activeLine
            if (activeLine !in firstVisible..lastVisible) {
                listState.animateScrollToItem(activeLine)
            }
        }
    }
    key(track.key) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionHeader("歌词", track.title)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "偏移 ${offsetMs}ms",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The offset moves in 100 ms steps through onOffsetChange; this screen sets no
                // upper or lower limit, and reset is disabled when the offset is already zero.
                TextButton(onClick = { onOffsetChange(offsetMs - 100L) }) { Text("-100") }
                TextButton(onClick = { onOffsetChange(0L) }, enabled = offsetMs != 0L) { Text("重置") }
                TextButton(onClick = { onOffsetChange(offsetMs + 100L) }) { Text("+100") }
            }
            when {
                // Conditions are checked in order, so loading wins over an error, and an error
                // wins over an empty or missing document.
                uiState.loading -> LoadingState("正在加载歌词")
                error != null -> ErrorState(error)
                document == null || document.lines.isEmpty() -> EmptyState("暂无歌词", "这首歌曲没有可同步的歌词")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Adding the index to the key keeps keys unique when two lines share a
                    // timestamp.
                    itemsIndexed(document.lines, key = { index, line -> "${line.startMs}-$index" }) { index, line ->
                        val active = index == activeLine
                        Text(
                            text = line.original,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(g2Shape(14.dp))
                                // 仅带时间戳的行可点击定位
                                .then(
                                    if (line.startMs >= 0L) {
                                        // Only lines with a non-negative start get a click target
                                        // and a semantics label.
                                        Modifier
                                            .clickable(
                                                role = Role.Button,
                                                onClick = {
                                                    onSeek((line.startMs - offsetMs).coerceAtLeast(0L))
                                                },
                                            )
                                            .semantics {
                                                contentDescription = "跳到歌曲 ${formatTime(line.startMs)}"
                                            }
                                    } else {
                                        Modifier
                                    },
                                )
                                .background(if (active) colors.lyricHighlight.copy(alpha = 0.45f) else Color.Transparent)
                                .padding(12.dp),
                            color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = if (active) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Negative input is clamped to zero, giving "0:00". Whole seconds are split into minutes and
 * zero-padded seconds, e.g. 125400 ms gives "2:05". Minutes are not wrapped into hours, so 3725000
 * ms gives "62:05".
 */
private fun formatTime(valueMs: Long): String {
    val seconds = (valueMs.coerceAtLeast(0) / 1000).toInt()
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * REPEAT_MODE_ONE and REPEAT_MODE_ALL label single-track and list repeat; any other value,
 * including unknown ones, reads as off.
 */
private fun repeatModeLabel(mode: Int): String = when (mode) {
    Player.REPEAT_MODE_ONE -> "循环：单曲"
    Player.REPEAT_MODE_ALL -> "循环：列表"
    else -> "循环：关闭"
}
