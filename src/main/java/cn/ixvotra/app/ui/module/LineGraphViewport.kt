/*
 * Projects graph points onto the canvas with swapped axes, fitting the data range into the padded
 * area above bottomInset, scaling by zoom, centering, then shifting by pan.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset

import cn.ixvotra.app.domain.model.GraphPoint

data class LineGraphViewport(
    val canvasWidth: Float,
    val canvasHeight: Float,
    val padding: Float,
    val bottomInset: Float,
    val zoom: Float,
    val panOffset: Offset,
    val minX: Double,
    val maxX: Double,
    val minY: Double,
    val maxY: Double
) {
    /**
     * A zero span (all points share a coordinate) becomes 100, so the scale divisor is never zero.
     */
    private val rangeX = (maxX - minX).takeIf { it > 0.0 } ?: 100.0
    private val rangeY = (maxY - minY).takeIf { it > 0.0 } ?: 100.0
    private val usableW = canvasWidth - padding * 2
    private val usableH = canvasHeight - bottomInset - padding * 2
    /**
     * Width is divided by the y range and height by the x range; e.g. 860 by 560 usable with
     * rangeY 100 and rangeX 50 gives min(8.6, 11.2) = 8.6.
     */
    val baseScale = (minOf(usableW / rangeY.toFloat(), usableH / rangeX.toFloat()) * zoom).coerceAtLeast(0.001f)
    private val contentW = rangeY.toFloat() * baseScale
    private val contentH = rangeX.toFloat() * baseScale
    private val originX = (canvasWidth - contentW) / 2f + panOffset.x
    private val originY = (canvasHeight - bottomInset - contentH) / 2f + panOffset.y

    // Point y runs along the horizontal axis; point x runs downward from maxX.
    fun project(point: GraphPoint): Offset {
        return Offset(
            x = originX + ((point.y - minY).toFloat() * baseScale),
            y = originY + ((maxX - point.x).toFloat() * baseScale)
        )
    }
}
