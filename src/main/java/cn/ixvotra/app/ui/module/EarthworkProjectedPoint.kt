/*
 * Pairs a graph point with its projected screen position and depth.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset
import cn.ixvotra.app.domain.model.GraphPoint

internal data class EarthworkProjectedPoint(
    val point: GraphPoint,
    val screen: Offset,
    val depth: Float
)
