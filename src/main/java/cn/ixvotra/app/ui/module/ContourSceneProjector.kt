/*
 * Projects north/east/height points into a rotatable 3D contour scene on screen. Coordinates are
 * normalised against the minimums and ranges, then scaled into a box 30 wide and 4.5 tall. The box
 * is rotated about the vertical axis, then about the horizontal axis, and a perspective factor is
 * applied. The returned depth lets callers order points.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

internal data class ContourSceneProjector(
    val minNorth: Double,
    val minEast: Double,
    val minH: Double,
    val rangeXY: Double,
    val rangeH: Double,
    val zoom: Float,
    val panOffset: Offset,
    val rotationX: Float,
    val rotationY: Float,
    val canvasCenter: Offset,
    val screenScale: Float
) {
    fun point(north: Double, east: Double, h: Double): Offset = projectedPoint(north, east, h).screen

    fun projectedPoint(north: Double, east: Double, h: Double): Projected3DPoint {
        // Horizontal values are centred on zero, so inputs within the range fall between -0.5 and
        // 0.5.
        val px = ((east - minEast) / rangeXY).toFloat() - 0.5f
        val pz = ((h - minH) / rangeH).toFloat()
        val pyModel = ((north - minNorth) / rangeXY).toFloat() - 0.5f

        val x3d = px * 30f * zoom
        // Height is centred as well: with zoom 1, pz 0 gives -2.25 and pz 1 gives 2.25.
        val y3d = pz * 4.5f * zoom - 4.5f * zoom * 0.5f
        val z3d = -(pyModel * 30f * zoom)

        val ryRad = Math.toRadians(rotationY.toDouble())
        val cosY = cos(ryRad).toFloat()
        val sinY = sin(ryRad).toFloat()
        val x1 = x3d * cosY + z3d * sinY
        val y1 = y3d
        val z1 = -x3d * sinY + z3d * cosY

        val rxRad = Math.toRadians(rotationX.toDouble())
        val cosX = cos(rxRad).toFloat()
        val sinX = sin(rxRad).toFloat()
        val y2 = y1 * cosX - z1 * sinX
        val z2 = y1 * sinX + z1 * cosX

        // At depth 0 the factor is 1/(24/96+1) = 0.8, which stays inside the clamp.
        val fov = 96f
        val camDist = 24f
        val depth = z2
        // Perspective factor shrinks farther points, clamped to keep the scene readable
        val scale = (1f / ((camDist + depth) / fov + 1f)).coerceIn(0.62f, 1.35f)

        return Projected3DPoint(
            screen = Offset(
                x = canvasCenter.x + x1 * screenScale * scale + panOffset.x,
                y = canvasCenter.y - y2 * screenScale * scale + panOffset.y
            ),
            depth = depth
        )
    }
}
