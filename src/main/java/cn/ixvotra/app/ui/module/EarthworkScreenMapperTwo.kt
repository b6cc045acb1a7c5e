package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset
import cn.ixvotra.app.domain.model.GraphPoint

/**
 * Binds the current layout values so toScreen can be passed wherever a point-to-Offset function is
 * expected.
 */
internal class EarthworkScreenMapperTwo(
    private val originX: Float,
    private val minX: Double,
    private val scale: Float,
    private val originY: Float,
    private val contentHeight: Float,
    private val minY: Double
) : (GraphPoint) -> Offset {
    override fun invoke(point: GraphPoint) =
        toScreen(originX, minX, scale, originY, contentHeight, minY, point)
}
