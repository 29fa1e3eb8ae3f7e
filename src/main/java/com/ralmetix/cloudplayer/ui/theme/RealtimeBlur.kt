/*
 * Provides a Modifier that blurs an element's own layer with a platform RenderEffect, or leaves
 * the modifier unchanged when the blur is disabled or the radius is not positive.
 */
package com.ralmetix.cloudplayer.ui.theme

import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 轻量实时模糊。
 * 它不采样整屏背景，只模糊元素自身渲染层。
 */
fun Modifier.realtimeBlur(radius: Dp, enabled: Boolean = true): Modifier = composed {
    if (!enabled || radius <= 0.dp) {
        this
    } else {
        val density = LocalDensity.current
        // The radius is converted to pixels with the current density and used for both axes; for
        // example, 10.dp at density 2 gives 20f, and CLAMP repeats edge pixels past the bounds.
        val radiusPx = with(density) { radius.toPx() }
        graphicsLayer {
            renderEffect = RenderEffect
                .createBlurEffect(radiusPx, radiusPx, Shader.TileMode.CLAMP)
                .asComposeRenderEffect()
        }
    }
}
