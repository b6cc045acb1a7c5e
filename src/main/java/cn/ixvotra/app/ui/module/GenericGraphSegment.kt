/*
 * Describes one graph line segment between two points, with auxiliary and dashed flags.
 */
package cn.ixvotra.app.ui.module

import cn.ixvotra.app.domain.model.GraphPoint

data class GenericGraphSegment(
    val from: GraphPoint,
    val to: GraphPoint,
    val auxiliary: Boolean = false,
    val dashed: Boolean = false
)
