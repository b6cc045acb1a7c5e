/*
 * Maps survey north/east coordinates to canvas pixels for a 2D contour view: it fits them into a
 * padded frame, then applies user zoom about the canvas centre and pan.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset

internal data class Contour2DProjector(
    val minEast: Double,
    val minNorth: Double,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val pad: Float,
    val baseScale: Float,
    val baseOffX: Float,
    val baseOffY: Float,
    val userScale: Float,
    val panOffset: Offset
) {
    fun point(north: Double, east: Double): Offset {
        val x = pad + (east - minEast).toFloat() * baseScale + baseOffX
        // Y is flipped so that a larger north value draws higher on the canvas.
        val y = canvasHeight - (pad + (north - minNorth).toFloat() * baseScale + baseOffY)
        return Offset(
            x = (x - canvasWidth / 2f) * userScale + canvasWidth / 2f + panOffset.x,
            y = (y - canvasHeight / 2f) * userScale + canvasHeight / 2f + panOffset.y
        )
    }

    /**
     * The pair is read as (east, north).
     */
    fun contour(point: Pair<Double, Double>): Offset = point(point.second, point.first)
}
