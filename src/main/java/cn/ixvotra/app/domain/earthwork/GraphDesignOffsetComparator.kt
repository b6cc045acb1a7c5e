/*
 * Compares two SectionSample values by offset alone, giving ascending order by offset.
 */
package cn.ixvotra.app.domain.earthwork

class GraphDesignOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
