/*
 * Renders the song search screen from the state that SearchViewModel exposes, and recomposes
 * whenever that state changes. The screen shows a header and a row with the query field and search
 * button. Below that row it shows either the recent-search history or the result area, depending
 * on state.hasSearched. User actions go back to the view model through setQuery, search,
 * useHistory and clearHistory. Playback and download are left to the caller, and onPlay receives
 * the tapped track together with the whole result list as its context.
 */
package com.ralmetix.cloudplayer.feature.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.feature.common.EmptyState
import com.ralmetix.cloudplayer.feature.common.ErrorState
import com.ralmetix.cloudplayer.feature.common.LoadingState
import com.ralmetix.cloudplayer.feature.common.SectionHeader
import com.ralmetix.cloudplayer.feature.common.SereinCard
import com.ralmetix.cloudplayer.ui.theme.g2Shape

/** 网易云歌曲搜索。 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onPlay: (Track, List<Track>) -> Unit,
    onDownload: (Track) -> Unit,
) {
    // State is collected only while the lifecycle is at least STARTED, so updates pause while the
    // screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The error is copied into a local val because the delegated state property cannot be
    // smart-cast, and the when branch below needs a non-null value for ErrorState(error).
    val error = state.error
    // The keyboard controller can be null, so every hide call uses ?. and is skipped when no
    // controller exists.
    val keyboard = LocalSoftwareKeyboardController.current
    // The label is recomputed only when the result count changes. For example, 20 results give "20
    // 首歌曲", and an empty list gives "0 首歌曲", which is never shown because an empty list takes the
    // empty-state branch.
    val resultCountText = remember(state.results.size) { "${state.results.size} 首歌曲" }

    // imePadding pushes the list's content above the soft keyboard so the field and results stay
    // reachable while typing.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Static header item that sits above the search row in every state.
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "CloudPlayer",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = "搜索云端歌曲",
                    style = MaterialTheme.typography.displaySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "搜索后保持原列表上下文，可直接播放或加入离线缓存。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The semantics description labels the whole row for accessibility services, in addition
        // to the field's own label.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "网易云歌曲搜索" },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is fully controlled: it displays state.query, and each edit goes
                // through setQuery, so it shows only what the view model stores. The keyboard's
                // Search action hides the keyboard and then calls search().
                OutlinedTextField(
                    value = state.query,
                    onValueChange = viewModel::setQuery,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp),
                    label = { Text("歌曲搜索") },
                    placeholder = { Text("输入歌名、歌手或专辑") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        if (state.query.isNotEmpty()) {
                            // The clear button appears only while the query is non-empty, and it
                            // resets the query by calling setQuery with an empty string.
                            IconButton(onClick = { viewModel.setQuery("") }) {
                                Icon(Icons.Outlined.Clear, contentDescription = null)
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide()
                        viewModel.search()
                    }),
                    singleLine = true,
                    shape = g2Shape(20.dp),
                )
                // Enabled only when nothing is loading and the query has non-whitespace text. For
                // example, "   " keeps the button disabled. The keyboard Search action on the
                // field does not apply this check.
                Button(
                    onClick = { keyboard?.hide(); viewModel.search() },
                    modifier = Modifier.padding(start = 8.dp).heightIn(min = 48.dp),
                    enabled = !state.isLoading && state.query.isNotBlank(),
                ) {
                    Text("搜索")
                }
            }
        }

        // Until the first search, the area below the row shows either a prompt, when there is no
        // history, or the recent-search list.
        if (!state.hasSearched) {
            if (state.history.isEmpty()) {
                item {
                    EmptyState(
                        "输入歌名、歌手或专辑",
                        "搜索网易云歌曲库，找到合适的来源后进入播放或离线缓存。",
                    )
                }
            } else {
                item {
                    SectionHeader(title = "最近搜索")
                }
                item {
                    SereinCard {
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // Each history string becomes a full-width button that passes that
                            // exact string to useHistory. Long entries are cut to one line with an
                            // ellipsis.
                            state.history.forEach { item ->
                                TextButton(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                    onClick = { viewModel.useHistory(item) },
                                ) {
                                    Text(
                                        text = item,
                                        modifier = Modifier.fillMaxWidth(),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // The last button in the card clears the whole history through
                            // clearHistory.
                            TextButton(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                                onClick = viewModel::clearHistory,
                            ) {
                                Text("清空最近搜索")
                            }
                        }
                    }
                }
            }
        } else {
            // A single status item picks one view in priority order: loading, then error, then no
            // results, then the results header. For example, if a stale error is still set while a
            // new search is loading, the loading state is shown.
            item {
                when {
                    state.isLoading -> LoadingState("正在查找歌曲")
                    error != null -> ErrorState(error)
                    state.results.isEmpty() -> EmptyState(
                        "没有找到歌曲",
                        "换个歌名或歌手试试",
                    )
                    else -> SectionHeader(
                        title = "搜索结果",
                        trailing = resultCountText,
                    )
                }
            }
            // Rows are emitted only in the same case that produced the results header. Each row's
            // key is track.key.toString(), so these strings must be unique within the results,
            // because LazyColumn rejects duplicate keys. Tapping play passes the full result list
            // as the playback context.
            if (!state.isLoading && state.error == null && state.results.isNotEmpty()) {
                items(
                    items = state.results,
                    key = { track -> track.key.toString() },
                ) { track ->
                    SongRow(
                        track = track,
                        onPlay = { onPlay(track, state.results) },
                        onDownload = { onDownload(track) },
                    )
                }
            }
        }
    }
}
