/*
 * Builds the app's UI shell: a Scaffold with a top bar, a bottom area holding the mini player and
 * navigation bar, and a NavHost of feature screens, all driven by state collected from the player
 * controller and the music, settings and search view models. At first composition it asks for the
 * notification permission, then the audio permission, starts a local scan once audio access is
 * granted, and validates the app.netease session. playTrack and downloadTrack are built once per
 * composition and handed to several screens, so playing and downloading work the same from search,
 * library, account and now-playing. One hazeState links the blur source (the NavHost content) to
 * the glass surfaces that read it.
 */
package com.ralmetix.cloudplayer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.DataResult
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel
import com.ralmetix.cloudplayer.feature.account.AccountScreen
import com.ralmetix.cloudplayer.feature.account.AccountViewModel
import com.ralmetix.cloudplayer.feature.music.MusicScreen
import com.ralmetix.cloudplayer.feature.music.MusicViewModel
import com.ralmetix.cloudplayer.feature.player.LyricsScreen
import com.ralmetix.cloudplayer.feature.player.MiniPlayer
import com.ralmetix.cloudplayer.feature.player.NowPlayingScreen
import com.ralmetix.cloudplayer.feature.player.PlayerUiController
import com.ralmetix.cloudplayer.feature.player.QueueScreen
import com.ralmetix.cloudplayer.feature.search.SearchScreen
import com.ralmetix.cloudplayer.feature.search.SearchViewModel
import com.ralmetix.cloudplayer.feature.settings.SettingsScreen
import com.ralmetix.cloudplayer.feature.settings.SettingsViewModel
import com.ralmetix.cloudplayer.navigation.AppDestination
import com.ralmetix.cloudplayer.navigation.TopLevelNavigationBar
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect

/**
 * Every screen gets the same view model and controller instances passed in here, so state is
 * shared across routes; for example, Account lists the Search screen's current results.
 */
@OptIn(ExperimentalMaterial3Api::class) // TopAppBar is still experimental in Material 3.
@Composable
fun CloudPlayerRoot(
    app: CloudPlayerApplication,
    activity: ComponentActivity,
    playerController: PlayerUiController,
    searchViewModel: SearchViewModel,
    musicViewModel: MusicViewModel,
    settingsViewModel: SettingsViewModel,
    accountViewModel: AccountViewModel
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values pause updating while the activity is in the background.
    val playerState by playerController.stableState.collectAsStateWithLifecycle()
    val musicState by musicViewModel.state.collectAsStateWithLifecycle()
    val settingsState by settingsViewModel.state.collectAsStateWithLifecycle()
    val searchState by searchViewModel.state.collectAsStateWithLifecycle()
    // The haze state is created with blurring turned off when the glass effect setting is OFF.
    val hazeState = rememberHazeState(settingsState.settings.glassEffect != GlassEffectLevel.OFF)
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The back stack entry is null before the graph has its first entry. The fallback is the
    // Search route, which is also the start destination, so the title and bars match the first
    // screen shown.
    val currentRoute = backStackEntry?.destination?.route ?: AppDestination.Search.route
    val density = LocalDensity.current
    // A non-zero bottom IME inset means the soft keyboard is showing. The bottom bar below is
    // hidden then.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // The set is remembered against the likedTracks list, so it is rebuilt only when that list
    // changes. Duplicate keys collapse: tracks keyed A, B, B give {A, B}. The State itself is kept
    // so toggleLike can read it later.
    val likedKeysState = remember(musicState.likedTracks) { derivedStateOf { musicState.likedTracks.map { it.key }.toSet() } }
    val likedKeys by likedKeysState
    // Read from the system once, at first composition. After that it changes only through the
    // audio launcher callback, so a grant made outside the app is not seen here until this
    // composition is recreated.
    var hasAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, audioPermission()) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Below API 33 there is no runtime notification permission to ask for, so it counts as
    // granted.
    var hasNotificationPermission by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant also starts the local music scan. A denial only updates the flag, which the Music
    // and Settings screens receive.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission = granted
        if (granted) {
            musicViewModel.scan()
        }
    }
    // Set while the start's notification request is pending with audio still to ask for.
    var audioRequestPending by remember { mutableStateOf(false) }
    // The deferred audio request runs whatever the answer was, so declining notifications still
    // leads to the audio prompt.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasNotificationPermission = granted
        if (audioRequestPending) {
            audioRequestPending = false
            audioPermissionLauncher.launch(audioPermission())
        }
    }

    // Keyed on Unit, so this runs once each time CloudPlayerRoot enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // True only on API 33 and above when the notification permission has not been granted yet.
        val askNotification = !hasNotificationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        if (askNotification) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (!hasAudioPermission) {
            // Android runs one permission request at a time and cancels a second one made while
            // the first is shown, so the audio request then follows the notification answer.
            if (askNotification) audioRequestPending = true else audioPermissionLauncher.launch(audioPermission())
        } else {
            // Audio access is already there, so the scan starts right away without a prompt.
            musicViewModel.scan()
        }
        // launch() returns without waiting for the user's answer, so the session check runs right
        // after the requests are shown, whatever their outcome.
        app.netease.validateSession()
    }
    // Runs once at start and again whenever the setting changes, pushing the current value to
    // app.downloads.
    LaunchedEffect(settingsState.settings.wifiOnlyDownloads) {
        app.downloads.setWifiOnlyDownloads(settingsState.settings.wifiOnlyDownloads)
    }
    // Keyed on the track key, so it fires when a different track becomes current, whatever caused
    // the change. It does not fire on pause or resume. A null track records nothing.
    LaunchedEffect(playerState.currentTrack?.key) {
        playerState.currentTrack?.let { track -> musicViewModel.recordPlayed(track) }
    }

    // distinctBy keeps the first occurrence of each key. A track already in the queue stays where
    // it is; a new one goes to the end. For example, queue [A, B] with track C gives [A, B, C],
    // and with track B gives [A, B]. Every queued track is registered with playbackRegistry at the
    // preferred quality before play is called.
    val playTrack: (Track, List<Track>) -> Unit = { track, queue ->
        val selectedQuality = settingsState.settings.preferredQuality
        val playableQueue = (queue + track).distinctBy { it.key }
        playableQueue.forEach { queueTrack ->
            app.playbackRegistry.remember(PlaybackRequest(queueTrack, selectedQuality))
        }
        musicViewModel.recordPlayed(track)
        playerController.play(track, playableQueue, selectedQuality)
    }
    // The coroutine runs in the composition scope, so it is cancelled if CloudPlayerRoot leaves
    // composition. Success needs two steps: the download, then indexing the file with
    // addExternalTrack. Each outcome shows its own snackbar.
    val downloadTrack: (Track) -> Unit = { track ->
        scope.launch {
            val result = app.downloads.download(PlaybackRequest(track, settingsState.settings.preferredQuality))
            when (result) {
                is DataResult.Success -> {
                    val downloaded = app.downloads.addExternalTrack(result.value)
                    if (downloaded is DataResult.Success) {
                        snackbarHostState.showSnackbar("下载完成并加入本地音乐")
                    } else {
                        // showSnackbar suspends until the snackbar is dismissed, so the warning
                        // below is logged only after that.
                        snackbarHostState.showSnackbar("下载完成，但索引失败")
                        Log.w("CloudPlayer", "Download indexing failed: $downloaded")
                    }
                }
                is DataResult.Failure -> {
                    // The failure's own error message is shown as-is, and the log follows once the
                    // snackbar is gone.
                    snackbarHostState.showSnackbar(result.error.message)
                    Log.w("CloudPlayer", "Download failed: $result")
                }
            }
        }
    }

    // The outer Box paints the theme background behind the whole Scaffold.
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppDestination.titleFor(currentRoute)) },
                    navigationIcon = {
                        if (currentRoute !in AppDestination.topLevel.map { it.route }) {
                            // The back arrow appears only off the top-level routes and pops one
                            // entry.
                            IconButton(onClick = navController::popBackStack) {
                                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background)
                )
            },
            bottomBar = {
                if (currentRoute != AppDestination.NowPlaying.route && !imeVisible) {
                    // The whole bottom column is dropped on now-playing and while the keyboard is
                    // open.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .navigationBarsPadding()
                            .padding(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The slide offset is a third of the mini player's height. A 90-pixel
                        // player enters from 30 pixels below its place.
                        AnimatedVisibility(
                            visible = playerState.currentTrack != null,
                            enter = fadeIn() + slideInVertically { it / 3 },
                            exit = fadeOut() + slideOutVertically { it / 3 }
                        ) {
                            // launchSingleTop stops repeated taps from stacking several
                            // now-playing entries.
                            MiniPlayer(
                                state = playerState,
                                glassEffect = settingsState.settings.glassEffect,
                                hazeState = hazeState,
                                onOpen = { navController.navigate(AppDestination.NowPlaying.route) { launchSingleTop = true } },
                                onTogglePlay = { if (playerState.isPlaying) playerController.pause() else playerController.resume() }
                            )
                        }
                        // The navigation bar shows only on top-level routes, but the mini player
                        // above it shows on any route except now-playing.
                        if (currentRoute in AppDestination.topLevel.map { it.route }) {
                            TopLevelNavigationBar(
                                selectedRoute = currentRoute,
                                onSelect = { destination -> navController.navigateTopLevel(destination) },
                                glassEffect = settingsState.settings.glassEffect,
                                hazeState = hazeState
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = colors.background
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = AppDestination.Search.route,
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (currentRoute == AppDestination.NowPlaying.route) {
                            // On now-playing the NavHost is not registered as a haze source.
                            Modifier
                        } else {
                            // hazeSource comes before padding, so the blur source covers the area
                            // under the top and bottom bars too.
                            Modifier.hazeSource(hazeState)
                        }
                    )
                    .padding(padding)
            ) {
                composable(AppDestination.Search.route) {
                    SearchScreen(
                        viewModel = searchViewModel,
                        onPlay = playTrack,
                        onDownload = downloadTrack
                    )
                }
                composable(AppDestination.Music.route) {
                    // The permission button goes straight to the audio launcher, whose callback
                    // starts the scan on a grant.
                    MusicScreen(
                        viewModel = musicViewModel,
                        hasAudioPermission = hasAudioPermission,
                        onRequestAudioPermission = { audioPermissionLauncher.launch(audioPermission()) },
                        onPlay = playTrack,
                        onDownload = downloadTrack
                    )
                }
                composable(AppDestination.Settings.route) {
                    SettingsScreen(
                        viewModel = settingsViewModel,
                        hasAudioPermission = hasAudioPermission,
                        hasNotificationPermission = hasNotificationPermission,
                        onRequestAudioPermission = { audioPermissionLauncher.launch(audioPermission()) },
                        onRequestNotificationPermission = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                        onOpenAccount = { navController.navigate(AppDestination.Account.route) }
                    )
                }
                composable(AppDestination.NowPlaying.route) {
                    // Liking and downloading are enabled only when the current track's sourceId
                    // equals app.netease.sourceId; liking also needs a LoggedIn auth state. With
                    // no current track, liked is false because a null key is never in the set.
                    NowPlayingScreen(
                        state = playerState,
                        controller = playerController,
                        glassEffect = settingsState.settings.glassEffect,
                        hazeState = hazeState,
                        liked = playerState.currentTrack?.key in likedKeys,
                        likeEnabled = settingsState.auth is AuthState.LoggedIn &&
                            playerState.currentTrack?.key?.sourceId == app.netease.sourceId,
                        actualQuality = playerState.actualQuality,
                        onLike = {
                            val track = playerState.currentTrack
                            if (track != null && settingsState.auth is AuthState.LoggedIn && track.key.sourceId == app.netease.sourceId) {
                                // The toggle is sent only for logged-in NetEase tracks, matching
                                // likeEnabled above.
                                // toggleLike decides the direction from the liked set when the
                                // coroutine starts, and refreshes the liked list only after the
                                // remote call succeeds, so a failure leaves liked unchanged.
                                scope.launch { toggleLike(track, app, musicViewModel, snackbarHostState, likedKeysState) }
                            }
                        },
                        onDownload = { playerState.currentTrack?.let(downloadTrack) },
                        downloadEnabled = playerState.currentTrack?.key?.sourceId == app.netease.sourceId,
                        onOpenLyrics = { navController.navigate(AppDestination.Lyrics.route) },
                        onOpenQueue = { navController.navigate(AppDestination.Queue.route) }
                    )
                }
                // The queue screen works directly on the shared player state and controller.
                composable(AppDestination.Queue.route) {
                    QueueScreen(
                        state = playerState,
                        controller = playerController
                    )
                }
                composable(AppDestination.Lyrics.route) {
                    // The current track can be null on this route, for example when nothing is
                    // playing, so a placeholder text is shown instead of the lyrics.
                    val track = playerState.currentTrack
                    if (track == null) {
                        Text("当前没有正在播放的歌曲", modifier = Modifier.padding(24.dp))
                    } else {
                        // A changed offset is written to app.settings in a coroutine. The screen
                        // gets the new offsetMs back through settingsState on the next
                        // recomposition.
                        LyricsScreen(
                            track = track,
                            progress = playerController.progress,
                            offsetMs = settingsState.settings.lyricOffsetMs,
                            netease = app.netease,
                            onSeek = playerController::seekTo,
                            onOffsetChange = { offsetMs -> scope.launch { app.settings.setLyricOffsetMs(offsetMs) } }
                        )
                    }
                }
                // The account screen is given the Search screen's current results as its available
                // tracks.
                composable(AppDestination.Account.route) {
                    AccountScreen(
                        viewModel = accountViewModel,
                        availableTracks = searchState.results,
                        onPlay = playTrack,
                        onDownload = downloadTrack
                    )
                }
            }
        }
    }
}

/**
 * Picks the audio read permission for the running API level: READ_MEDIA_AUDIO from API 33,
 * READ_EXTERNAL_STORAGE before that. Both the initial check and every request use it, so the two
 * always agree.
 */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

/**
 * Switches tabs without building up the back stack. Going from Music to Settings pops Music,
 * saving its state, then pushes Settings, so the stack is [Search, Settings]. Going back to Music
 * restores its saved state.
 */
private fun NavHostController.navigateTopLevel(destination: AppDestination) {
    navigate(destination.route) {
        // popUpTo is not inclusive, so Search always stays at the bottom, and Back from any
        // top-level tab lands on Search.
        popUpTo(AppDestination.Search.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
