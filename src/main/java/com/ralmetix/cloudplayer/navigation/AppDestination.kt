/*
 * Declares the app's navigation destinations as a sealed set of singletons, each pairing a route
 * string with a display title, plus a bottom bar for the three top-level tabs. titleFor maps a
 * route back to its title. TopLevelNavigationBar keeps no navigation state of its own: the caller
 * passes in the current route, and each tab reports a tap through onSelect. The bar is drawn
 * inside a GlassSurface, with a transparent, flat NavigationBar on top.
 */
package com.ralmetix.cloudplayer.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel
import com.ralmetix.cloudplayer.ui.theme.GlassSurface
import com.ralmetix.cloudplayer.ui.theme.g2Shape
import dev.chrisbanes.haze.HazeState

/**
 * Routes should stay unique, because titleFor and the bar's selection checks compare by route
 * string alone.
 */
sealed class AppDestination(
    val route: String,
    val title: String
) {
    data object Search : AppDestination("search", "查找")
    data object Music : AppDestination("music", "音乐")
    data object Settings : AppDestination("settings", "设置")
    data object Account : AppDestination("account", "账号")
    data object NowPlaying : AppDestination("now-playing", "正在播放")
    data object Queue : AppDestination("queue", "播放队列")
    data object Lyrics : AppDestination("lyrics", "歌词")

    companion object {
        /**
         * Holds the destinations shown as bottom-bar tabs. Built lazily: the companion is set up
         * while the first data object used (say Search) is still initialising, so an eager list
         * would hold null for it.
         */
        val topLevel: List<AppDestination> by lazy { listOf(Search, Music, Settings) }

        /**
         * Matches the exact route string, so titleFor("queue") returns Queue.title, while null, an
         * unknown route or a route with anything appended (such as "queue/1") falls through to
         * "Serein-Music".
         */
        fun titleFor(route: String?): String = when (route) {
            Search.route -> Search.title
            Music.route -> Music.title
            Settings.route -> Settings.title
            NowPlaying.route -> NowPlaying.title
            Queue.route -> Queue.title
            Lyrics.route -> Lyrics.title
            Account.route -> Account.title
            else -> "Serein-Music"
        }
    }
}

@Composable
fun TopLevelNavigationBar(
    selectedRoute: String,
    onSelect: (AppDestination) -> Unit,
    glassEffect: GlassEffectLevel? = GlassEffectLevel.STANDARD,
    hazeState: HazeState? = null
) {
    // Built once per composition and shared by all three items, with the indicator set to
    // primaryContainer at 0.32 alpha.
    val navigationColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.32f),
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    )

    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        level = glassEffect ?: GlassEffectLevel.OFF,
        shape = g2Shape(36.dp),
        hazeState = hazeState
    ) {
        // The transparent container and zero tonal elevation let the GlassSurface show through,
        // and the zero insets mean the bar adds no system-bar padding of its own.
        NavigationBar(
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0)
        ) {
        // An item is selected only on an exact route match, so on routes such as now-playing no
        // tab is highlighted; labels repeat the destination titles as literals, so a title change
        // must be made in both places.
        NavigationBarItem(
            selected = selectedRoute == AppDestination.Search.route,
            onClick = { onSelect(AppDestination.Search) },
            icon = { Icon(Icons.Rounded.Search, contentDescription = "查找") },
            label = { Text("查找") },
            colors = navigationColors
        )
        NavigationBarItem(
            selected = selectedRoute == AppDestination.Music.route,
            onClick = { onSelect(AppDestination.Music) },
            icon = { Icon(Icons.Rounded.LibraryMusic, contentDescription = "音乐") },
            label = { Text("音乐") },
            colors = navigationColors
        )
        NavigationBarItem(
            selected = selectedRoute == AppDestination.Settings.route,
            onClick = { onSelect(AppDestination.Settings) },
            icon = { Icon(Icons.Rounded.Settings, contentDescription = "设置") },
            label = { Text("设置") },
            colors = navigationColors
        )
        }
    }
}
