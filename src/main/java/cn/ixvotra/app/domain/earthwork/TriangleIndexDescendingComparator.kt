package cn.ixvotra.app.domain.earthwork

// Orders pairs by their first value, largest first.
class TriangleIndexDescendingComparator :
    Comparator<Pair<Int, *>> {
    /**
     * Arguments are swapped so larger first values sort ahead; second values are ignored.
     */
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(b.first, a.first)
}
