/*
 * Builds the app's Material 3 theme from a saved ThemeMode and a dynamic-color flag.
 * CloudPlayerTheme first settles dark or light. It then takes either the system's dynamic scheme
 * for the current context or one of the two fixed schemes below. It derives the semantic colors
 * from that same scheme and provides them around MaterialTheme, so content can read both.
 * resolveDarkTheme repeats the mode mapping for callers that need only the boolean.
 */
package com.ralmetix.cloudplayer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralmetix.cloudplayer.core.storage.ThemeMode

private val LightColors = lightColorScheme(
    primary = Color(0xFF5B5BD6),
    onPrimary = Color(0xFFF9F7FF),
    primaryContainer = Color(0xFFE2E1FF),
    onPrimaryContainer = Color(0xFF17165E),
    secondary = Color(0xFF397C76),
    onSecondary = Color(0xFFF4FFFC),
    secondaryContainer = Color(0xFFBCEDE6),
    onSecondaryContainer = Color(0xFF00201D),
    background = Color(0xFFF8F8FC),
    onBackground = Color(0xFF1A1A21),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1A21),
    surfaceVariant = Color(0xFFE4E3ED),
    onSurfaceVariant = Color(0xFF464650),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFF7F6),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF777680),
    outlineVariant = Color(0xFFC7C6D0),
    surfaceContainer = Color(0xFFF0F0F7)
)

/**
 * Radii run from 8 to 32 dp, but G2ContinuousShape clamps each corner to half the shorter side, so
 * extraLarge on a 40 dp tall bar draws 20 dp corners.
 */
private val SereinShapes = Shapes(
    extraSmall = g2Shape(radius = 8.dp),
    small = g2Shape(radius = 12.dp),
    medium = g2Shape(radius = 18.dp),
    large = g2Shape(radius = 24.dp),
    extraLarge = g2Shape(radius = 32.dp)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFC2C1FF),
    onPrimary = Color(0xFF2C2D7C),
    primaryContainer = Color(0xFF44449B),
    onPrimaryContainer = Color(0xFFE3E1FF),
    secondary = Color(0xFF9ED6CE),
    onSecondary = Color(0xFF003733),
    secondaryContainer = Color(0xFF1F514C),
    onSecondaryContainer = Color(0xFFB9F2E9),
    background = Color(0xFF101014),
    onBackground = Color(0xFFE6E1E9),
    surface = Color(0xFF19191F),
    onSurface = Color(0xFFE6E1E9),
    surfaceVariant = Color(0xFF46464F),
    onSurfaceVariant = Color(0xFFC7C5D0),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF90909A),
    outlineVariant = Color(0xFF46464F),
    surfaceContainer = Color(0xFF232329)
)

/**
 * This default is used only where no CloudPlayerTheme provider sits above. It is built from the
 * light scheme, so such reads always get light values. Because the local is static, providing a
 * new value recomposes the whole subtree rather than only the readers.
 */
val LocalCloudPlayerSemanticColors = staticCompositionLocalOf {
    CloudPlayerSemanticColors(
        lyricHighlight = LightColors.primary,
        disabledContent = LightColors.onSurface.copy(alpha = 0.50f),
        disabledContainer = LightColors.onSurface.copy(alpha = 0.12f)
    )
}

@Composable
fun CloudPlayerTheme(
    themeMode: ThemeMode,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val systemDark = isSystemInDarkTheme()
    // SYSTEM follows the device setting. LIGHT and DARK ignore it.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colorScheme = if (dynamicColor) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (dark) DarkColors else LightColors
    }

    // These are built from the chosen scheme, so with dynamic color the lyric highlight follows
    // the dynamic primary. The disabled colors are onSurface at 50% and 12% alpha.
    val semanticColors = CloudPlayerSemanticColors(
        lyricHighlight = colorScheme.primary,
        disabledContent = colorScheme.onSurface.copy(alpha = 0.50f),
        disabledContainer = colorScheme.onSurface.copy(alpha = 0.12f)
    )
    // The provider sits outside MaterialTheme so content receives both the semantic colors and the
    // Material scheme.
    CompositionLocalProvider(LocalCloudPlayerSemanticColors provides semanticColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = SereinShapes,
            content = content
        )
    }
}

/**
 * This uses the same mapping as CloudPlayerTheme. Because the when is exhaustive, a new ThemeMode
 * value must be handled in both places.
 */
@Composable
fun resolveDarkTheme(themeMode: ThemeMode): Boolean {
    return when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
}
