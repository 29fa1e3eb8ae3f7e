/*
 * Builds a G2ContinuousShape with the same radius on all four corners.
 */
package com.ralmetix.cloudplayer.ui.theme

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp

fun g2Shape(radius: Dp): G2ContinuousShape {
    val corner = CornerSize(radius)
    return G2ContinuousShape(corner, corner, corner, corner)
}
