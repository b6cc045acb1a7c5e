package cn.ixvotra.app.domain.contour

import kotlin.comparisons.compareValues

// Orders pairs by their first value, largest first.
class DrawTriangleIndexDescendingComparator : Comparator<Pair<Int, *>> {
    override fun compare(o1: Pair<Int, *>, o2: Pair<Int, *>): Int {
        // Swapped arguments give descending order; equal first values compare as zero.
        return compareValues(o2.first, o1.first)
    }
}
