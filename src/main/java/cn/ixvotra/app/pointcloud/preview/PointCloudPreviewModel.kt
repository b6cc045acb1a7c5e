/*
 * Reduces a list of parsed vertices to a capped set of preview points. Their coordinates are
 * ratios in 0..1 and their colour channels are clamped to 0..255. project gives a flat view in
 * which y is flipped, so larger y lands nearer 0. project3D centres the box, rotates it about X
 * and then Y, re-normalises, applies zoom and orders points by depth. Both sample with the same
 * every-stride-th rule, guard flat axes with nonZeroRange and report the unrotated source bounds,
 * and the object holds no state between calls.
 */
package cn.ixvotra.app.pointcloud.preview

import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object PointCloudPreviewModel {
    data class Projection(
        val points: List<PreviewPoint>,
        val sourcePointCount: Int,
        val minX: Float,
        val maxX: Float,
        val minY: Float,
        val maxY: Float,
        val minZ: Float,
        val maxZ: Float,
    ) {
        val sampledPointCount: Int = points.size
        /**
         * Shows a single count when nothing was dropped, otherwise sampled over source, for
         * example 6667 / 20000.
         */
        val sampledRatioText: String = if (sourcePointCount == sampledPointCount) {
            sampledPointCount.toString()
        } else {
            "$sampledPointCount / $sourcePointCount"
        }
    }

    /**
     * When depthRatio is not passed, as in project, it equals the z ratio; project3D supplies the
     * rotated depth instead.
     */
    data class PreviewPoint(
        val xRatio: Float,
        val yRatio: Float,
        val zRatio: Float,
        val r: Int,
        val g: Int,
        val b: Int,
        val depthRatio: Float = zRatio,
    )

    /**
     * Returns null for an empty list or a cap of zero or less, which also keeps the stride
     * division below from dividing by zero.
     */
    fun project(points: List<PointCloudVertex>, maxPreviewPoints: Int = 8_000): Projection? {
        if (points.isEmpty() || maxPreviewPoints <= 0) return null

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val minZ = points.minOf { it.z }
        val maxZ = points.maxOf { it.z }
        /**
         * A flat axis, such as every z being equal, would give a zero range; the floor makes every
         * ratio on that axis 0 instead of NaN.
         */
        val xRange = nonZeroRange(minX, maxX)
        val yRange = nonZeroRange(minY, maxY)
        val zRange = nonZeroRange(minZ, maxZ)
        /**
         * Example: 20,000 points with a cap of 8,000 give 2.5, rounded up to stride 3, so indices
         * 0, 3, 6 and so on are kept, 6,667 points in all.
         */
        val stride = max(1, ceil(points.size.toDouble() / maxPreviewPoints).toInt())

        val sampled = points
            .asSequence()
            .filterIndexed { index, _ -> index % stride == 0 }
            .take(maxPreviewPoints)
            .map { point ->
                PreviewPoint(
                    xRatio = ((point.x - minX) / xRange).coerceIn(0f, 1f),
                    yRatio = (1f - (point.y - minY) / yRange).coerceIn(0f, 1f),
                    zRatio = ((point.z - minZ) / zRange).coerceIn(0f, 1f),
                    r = point.r.coerceIn(0, 255),
                    g = point.g.coerceIn(0, 255),
                    b = point.b.coerceIn(0, 255),
                )
            }
            .toList()

        return Projection(
            points = sampled,
            sourcePointCount = points.size,
            minX = minX,
            maxX = maxX,
            minY = minY,
            maxY = maxY,
            minZ = minZ,
            maxZ = maxZ,
        )
    }

    fun project3D(
        points: List<PointCloudVertex>,
        rotationXDegrees: Float = -28f,
        rotationYDegrees: Float = 35f,
        zoom: Float = 1.08f,
        maxPreviewPoints: Int = 12_000,
    ): Projection? {
        if (points.isEmpty() || maxPreviewPoints <= 0) return null

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val minZ = points.minOf { it.z }
        val maxZ = points.maxOf { it.z }
        val xRange = nonZeroRange(minX, maxX)
        val yRange = nonZeroRange(minY, maxY)
        val zRange = nonZeroRange(minZ, maxZ)

        val sampled = sample(points, maxPreviewPoints)
        val rotX = toRadians(rotationXDegrees)
        val rotY = toRadians(rotationYDegrees)
        val cosX = cos(rotX)
        val sinX = sin(rotX)
        val cosY = cos(rotY)
        val sinY = sin(rotY)

        val rotated = sampled.map { point ->
            val x = (point.x - minX) / xRange - 0.5f
            val y = (point.y - minY) / yRange - 0.5f
            val z = (point.z - minZ) / zRange - 0.5f

            // Rotation about the X axis mixes y and z, and its z result then feeds the rotation
            // about the Y axis, which mixes x and z; y is therefore final after the first step.
            val yAfterX = y * cosX - z * sinX
            val zAfterX = y * sinX + z * cosX
            val xAfterY = x * cosY + zAfterX * sinY
            val zAfterY = -x * sinY + zAfterX * cosY

            RotatedPoint(
                source = point,
                x = xAfterY,
                y = yAfterX,
                depth = zAfterY,
            )
        }

        // Rotation moves points outside the original box, so the bounds are measured again to map
        // the result back to 0..1. Zoom then scales x and y about the centre; points it pushes past
        // an edge are held at that edge.
        val minRotX = rotated.minOf { it.x }
        val maxRotX = rotated.maxOf { it.x }
        val minRotY = rotated.minOf { it.y }
        val maxRotY = rotated.maxOf { it.y }
        val minDepth = rotated.minOf { it.depth }
        val maxDepth = rotated.maxOf { it.depth }
        val rotXRange = nonZeroRange(minRotX.toFloat(), maxRotX.toFloat()).toDouble()
        val rotYRange = nonZeroRange(minRotY.toFloat(), maxRotY.toFloat()).toDouble()
        val depthRange = nonZeroRange(minDepth.toFloat(), maxDepth.toFloat()).toDouble()

        // Sorted by ascending rotated depth, so list order runs from the smallest to the largest
        // depth value; zRatio still comes from the unrotated z.
        val previewPoints = rotated
            .sortedBy { it.depth }
            .map { point ->
                val source = point.source
                // Example with zoom 1.08: a point at a quarter of the rotated width gives 0.5 +
                // (0.25 - 0.5) * 1.08 = 0.23. The y formula subtracts instead, flipping it as
                // project does.
                PreviewPoint(
                    xRatio = (0.5 + ((point.x - minRotX) / rotXRange - 0.5) * zoom).toFloat().coerceIn(0f, 1f),
                    yRatio = (0.5 - ((point.y - minRotY) / rotYRange - 0.5) * zoom).toFloat().coerceIn(0f, 1f),
                    zRatio = ((source.z - minZ) / zRange).coerceIn(0f, 1f),
                    r = source.r.coerceIn(0, 255),
                    g = source.g.coerceIn(0, 255),
                    b = source.b.coerceIn(0, 255),
                    depthRatio = ((point.depth - minDepth) / depthRange).toFloat().coerceIn(0f, 1f),
                )
            }

        return Projection(
            points = previewPoints,
            sourcePointCount = points.size,
            minX = minX,
            maxX = maxX,
            minY = minY,
            maxY = maxY,
            minZ = minZ,
            maxZ = maxZ,
        )
    }

    /**
     * Holds the rotated coordinates as Double, because the trig values are Double, next to the
     * vertex that keeps the original z and colour.
     */
    private data class RotatedPoint(
        val source: PointCloudVertex,
        val x: Double,
        val y: Double,
        val depth: Double,
    )

    /**
     * Uses the same stride rule as project: the ceiling of size over cap, never below 1, keeping
     * indices that are multiples of it.
     */
    private fun sample(points: List<PointCloudVertex>, maxPreviewPoints: Int): List<PointCloudVertex> {
        val stride = max(1, ceil(points.size.toDouble() / maxPreviewPoints).toInt())
        return points
            .asSequence()
            .filterIndexed { index, _ -> index % stride == 0 }
            .take(maxPreviewPoints)
            .toList()
    }

    private fun nonZeroRange(minValue: Float, maxValue: Float): Float {
        return max(1.0E-6f, maxValue - minValue)
    }

    /**
     * Converts degrees to radians, so the default 35 degrees becomes about 0.611.
     */
    private fun toRadians(degrees: Float): Double {
        return degrees.toDouble() / 180.0 * Math.PI
    }
}
