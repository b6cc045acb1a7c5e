/*
 * Orders GraphPoints by x alone, so points with equal x compare as equal.
 */
package cn.ixvotra.app.ui.module

import cn.ixvotra.app.domain.model.GraphPoint

internal class GraphPointXComparator : Comparator<GraphPoint> {
    override fun compare(
        a: GraphPoint,
        b: GraphPoint
    ) = compareValues(a.x, b.x)
}
