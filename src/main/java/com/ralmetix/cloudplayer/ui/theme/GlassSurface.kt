/*
 * Draws a shaped, bordered container whose look comes from a GlassEffectLevel. Without a HazeState
 * it falls back to an opaque surface. Each level picks a background tint, border color, blur
 * radius and shadow elevation. While blur is active, the haze effect paints the tint; otherwise a
 * plain background is drawn. Content sits in a Box with onSurface as its default content color.
 */
package com.ralmetix.cloudplayer.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.ralmetix.cloudplayer.core.storage.GlassEffectLevel

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    level: GlassEffectLevel,
    shape: Shape = g2Shape(32.dp),
    hazeState: HazeState? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // A null hazeState forces OFF, so the level never asks for a blur with no source; for example,
    // ENHANCED with no haze gets the opaque surfaceContainer background and no shadow.
    val actualLevel = if (hazeState == null) GlassEffectLevel.OFF else level
    val background = when (actualLevel) {
        GlassEffectLevel.OFF -> colorScheme.surfaceContainer
        GlassEffectLevel.STANDARD -> colorScheme.primaryContainer.copy(alpha = 0.16f)
        GlassEffectLevel.ENHANCED -> colorScheme.secondaryContainer.copy(alpha = 0.22f)
    }
    val borderColor = when (actualLevel) {
        GlassEffectLevel.OFF -> colorScheme.outlineVariant.copy(alpha = 0.65f)
        GlassEffectLevel.STANDARD -> colorScheme.onSurface.copy(alpha = 0.16f)
        GlassEffectLevel.ENHANCED -> colorScheme.onSurface.copy(alpha = 0.24f)
    }
    val blurRadius = when (actualLevel) {
        GlassEffectLevel.OFF -> 0.dp
        GlassEffectLevel.STANDARD -> 28.dp
        GlassEffectLevel.ENHANCED -> 44.dp
    }
    val elevation = when (actualLevel) {
        GlassEffectLevel.OFF -> 0.dp
        GlassEffectLevel.STANDARD -> 4.dp
        GlassEffectLevel.ENHANCED -> 7.dp
    }
    // The hazeState null check repeats the one folded into actualLevel so that the else branch can
    // pass it to hazeEffect as non-null.
    val hazeModifier =
        if (actualLevel == GlassEffectLevel.OFF || hazeState == null) {
            Modifier
        } else {
            Modifier.hazeEffect(hazeState) {
                blurEnabled = true
                this.blurRadius = blurRadius
                // The tint reaches the surface through haze's backgroundColor, which is why the
                // plain background below is skipped in this case.
                backgroundColor = background
                noiseFactor = if (actualLevel == GlassEffectLevel.ENHANCED) 0.04f else 0.02f
            }
        }
    // The order matters: the shadow uses clip = false so the shadow itself is not cut away, clip
    // then bounds the haze and background to the shape, and the border comes after them so it
    // draws on top.
    val surfaceModifier = modifier
        .shadow(elevation = elevation, shape = shape, clip = false)
        .clip(shape)
        .then(hazeModifier)
        .then(
            if (actualLevel != GlassEffectLevel.OFF && hazeState != null) {
                Modifier
            } else {
                // The background is drawn only when haze is inactive, so the tint is never painted
                // twice.
                Modifier.background(background, shape)
            },
        )
        .border(BorderStroke(1.dp, borderColor), shape)
        .drawWithContent {
            drawContent()
            if (actualLevel != GlassEffectLevel.OFF) {
                drawLine(
                    color = colorScheme.onSurface.copy(
                        alpha = if (actualLevel == GlassEffectLevel.ENHANCED) 0.16f else 0.10f,
                    ),
                    start = Offset(0f, 0.5.dp.toPx()),
                    end = Offset(size.width, 0.5.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
    // Children inherit onSurface as their content color whatever the level.
    CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface) {
        Box(modifier = surfaceModifier, contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
