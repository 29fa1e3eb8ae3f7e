/*
 * Draws a rectangle whose corners are squircle-like curves instead of circular arcs, as a Compose
 * CornerBasedShape. createOutline maps start and end corners to left and right by layout direction
 * and clamps each radius. It then traces the outline clockwise from the top-left, sampling every
 * corner through appendCorner as 12 straight segments bent outward by superellipse. copy lets
 * Material's Shapes derive variants that keep this corner style.
 */
package com.ralmetix.cloudplayer.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

class G2ContinuousShape(
    topStart: CornerSize,
    topEnd: CornerSize,
    bottomEnd: CornerSize,
    bottomStart: CornerSize
) : CornerBasedShape(topStart, topEnd, bottomEnd, bottomStart) {

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection
    ): Outline {
        // Under Rtl, the start corners sit on the right, so the pairs swap.
        val tl = if (layoutDirection == LayoutDirection.Ltr) topStart else topEnd
        val tr = if (layoutDirection == LayoutDirection.Ltr) topEnd else topStart
        val br = if (layoutDirection == LayoutDirection.Ltr) bottomEnd else bottomStart
        val bl = if (layoutDirection == LayoutDirection.Ltr) bottomStart else bottomEnd
        // Clamping to half the shorter side keeps opposite corners from overlapping. For example,
        // a 100 by 40 box limits every radius to 20.
        val max = min(size.width, size.height) / 2f
        val path = Path()

        val topLeft = tl.coerceIn(0f, max)
        val topRight = tr.coerceIn(0f, max)
        val bottomRight = br.coerceIn(0f, max)
        val bottomLeft = bl.coerceIn(0f, max)

        // Each corner is sampled from i=1, because i=0 would land on the point where the preceding
        // line ended. The final corner ends back at this start point, which close() joins.
        path.moveTo(topLeft, 0f)
        path.lineTo(size.width - topRight, 0f)
        appendCorner(path, size.width - topRight, topRight, topRight, -PI / 2, 0.0)
        path.lineTo(size.width, size.height - bottomRight)
        appendCorner(path, size.width - bottomRight, size.height - bottomRight, bottomRight, 0.0, PI / 2)
        path.lineTo(bottomLeft, size.height)
        appendCorner(path, bottomLeft, size.height - bottomLeft, bottomLeft, PI / 2, PI)
        path.lineTo(0f, topLeft)
        appendCorner(path, topLeft, topLeft, topLeft, PI, 3 * PI / 2)
        path.close()
        return Outline.Generic(path)
    }

    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize
    ): CornerBasedShape = G2ContinuousShape(topStart, topEnd, bottomEnd, bottomStart)

    private fun appendCorner(
        path: Path,
        centerX: Float,
        centerY: Float,
        radius: Float,
        start: Double,
        end: Double
    ) {
        val steps = 12
        for (i in 1..steps) {
            // The angle is interpolated linearly. For the top-right corner at i=6 it is -PI/4, and
            // cos 0.707 becomes 0.841 of the radius instead of a circle's 0.707.
            val angle = start + (end - start) * i / steps
            val x = centerX + radius * superellipse(cos(angle))
            val y = centerY + radius * superellipse(sin(angle))
            path.lineTo(x.toFloat(), y.toFloat())
        }
    }

    // Square root keeps the sign and pushes the arc outward into a squircle-like corner.
    private fun superellipse(value: Double): Double {
        // For example, 0.25 becomes 0.5, while 0 and 1 stay put, so the corner endpoints stay
        // fixed and the midpoints bulge out.
        return sign(value) * abs(value).pow(0.5)
    }
}
