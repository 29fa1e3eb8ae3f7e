/*
 * Hosts the whole app in one Compose screen. It draws the window edge to edge, connects a player
 * controller to the application's playback registry, builds four view models from the
 * application's shared services, and passes them all to CloudPlayerRoot. The settings flow drives
 * the theme mode and dynamic colour, and a side effect keeps the system bar icons readable against
 * the theme. The controller is connected in onCreate and released in onDestroy, so it lives as
 * long as this activity instance.
 */
package com.ralmetix.cloudplayer

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmetix.cloudplayer.core.storage.PlayerSettings
import com.ralmetix.cloudplayer.feature.account.AccountViewModel
import com.ralmetix.cloudplayer.feature.music.MusicViewModel
import com.ralmetix.cloudplayer.feature.player.PlayerUiController
import com.ralmetix.cloudplayer.feature.search.SearchViewModel
import com.ralmetix.cloudplayer.feature.settings.SettingsViewModel
import com.ralmetix.cloudplayer.ui.theme.CloudPlayerTheme
import com.ralmetix.cloudplayer.ui.theme.resolveDarkTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned early in onCreate; onDestroy reads it without a check, which relies on onCreate
     * having run.
     */
    private lateinit var playerController: PlayerUiController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable edge-to-edge: draw behind fully transparent system bars without a contrast scrim.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false

        val app = application as CloudPlayerApplication
        // Connected at once so the controller is live before the composition that receives it is
        // built.
        playerController = PlayerUiController(this, app.playbackRegistry).also { it.connect() }

        // ViewModelProvider calls the factory only when no instance of that class is stored yet.
        // After a configuration change the existing view model is returned and this creator lambda
        // is skipped, while a new player controller is still made.
        val searchViewModel = createViewModel(SearchViewModel::class.java) { SearchViewModel(app.netease, app.searchHistory) }
        val musicViewModel = createViewModel(MusicViewModel::class.java) {
            MusicViewModel(app.localLibrary, app.accountSnapshots, app.downloads, app.netease, app.recentPlayback)
        }
        val settingsViewModel = createViewModel(SettingsViewModel::class.java) { SettingsViewModel(app.settings, app.netease, app.accountSnapshots) }
        val accountViewModel = createViewModel(AccountViewModel::class.java) { AccountViewModel(app.netease, app.accountSnapshots) }

        setContent {
            // PlayerSettings() defaults are used until the first emission, and collection pauses
            // while the lifecycle is below STARTED.
            val settings by app.settings.settings.collectAsStateWithLifecycle(initialValue = PlayerSettings())
            val isDarkTheme = resolveDarkTheme(settings.themeMode)
            // Keep the system-bar icon tint in sync with the current theme.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // A light appearance means dark icons, so a dark theme sets both flags to false
                // and the icons stay visible over the transparent bars.
                controller.isAppearanceLightStatusBars = !isDarkTheme
                controller.isAppearanceLightNavigationBars = !isDarkTheme
            }
            CloudPlayerTheme(
                themeMode = settings.themeMode,
                dynamicColor = settings.dynamicColor,
            ) {
                CloudPlayerRoot(
                    app = app,
                    activity = this,
                    playerController = playerController,
                    searchViewModel = searchViewModel,
                    musicViewModel = musicViewModel,
                    settingsViewModel = settingsViewModel,
                    accountViewModel = accountViewModel,
                )
            }
        }
    }

    override fun onDestroy() {
        // The controller is released before the superclass tears down the activity.
        playerController.release()
        super.onDestroy()
    }

    /**
     * Ties each view model to this activity's store and builds it with the given lambda.
     */
    private fun <T : ViewModel> createViewModel(modelClass: Class<T>, creator: () -> T): T =
        ViewModelProvider(this, CloudPlayerViewModelFactory(creator)).get(modelClass)
}
