package com.ralmetix.cloudplayer.navigation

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
         * A null or unknown route falls back to the app name, so each new destination needs its
         * own branch here.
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
