package cn.ixvotra.app.domain.contour

import kotlin.comparisons.compareValues

// Orders pairs by their first value, largest first.
class EarthworkTriangleIndexDescendingComparator : Comparator<Pair<Int, *>> {
    override fun compare(o1: Pair<Int, *>, o2: Pair<Int, *>): Int {
        // Second values are ignored, so pairs with equal first values tie.
        return compareValues(o2.first, o1.first)
    }
}
