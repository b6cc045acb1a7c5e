/*
 * Builds a LineGraphViewport from canvas size, zoom and pan, taking its data bounds as the minimum
 * and maximum x and y over the given points.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset

import cn.ixvotra.app.domain.model.GraphPoint

fun lineGraphViewport(
    points: List<GraphPoint>,
    canvasWidth: Float,
    canvasHeight: Float,
    zoom: Float = 1f,
    panOffset: Offset = Offset.Zero,
    padding: Float = 70f,
    bottomInset: Float = 0f
): LineGraphViewport? {
    // minOf and maxOf throw on an empty list, so no points yields null instead of a viewport.
    if (points.isEmpty()) return null
    return LineGraphViewport(
        canvasWidth = canvasWidth,
        canvasHeight = canvasHeight,
        padding = padding,
        bottomInset = bottomInset,
        zoom = zoom,
        panOffset = panOffset,
        minX = points.minOf { it.x },
        maxX = points.maxOf { it.x },
        minY = points.minOf { it.y },
        maxY = points.maxOf { it.y }
    )
}
