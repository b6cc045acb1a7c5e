/*
 * Holds one point's x, y, z position and r, g, b colour, each channel defaulting to 180 when
 * omitted.
 */
package cn.ixvotra.app.pointcloud.parser

data class PointCloudVertex(
    val x: Float,
    val y: Float,
    val z: Float,
    val r: Int = 180,
    val g: Int = 180,
    val b: Int = 180,
)
