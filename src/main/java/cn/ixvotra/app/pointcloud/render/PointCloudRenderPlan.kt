/*
 * Holds two constant text labels naming the first and target rendering engines.
 */
package cn.ixvotra.app.pointcloud.render

object PointCloudRenderPlan {
    const val firstEngine = "OpenGL ES 3.0"
    const val targetEngine = "Filament or custom OpenGL renderer after parser migration"
}
