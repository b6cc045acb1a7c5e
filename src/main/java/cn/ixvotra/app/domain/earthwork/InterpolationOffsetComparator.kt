/*
 * Orders SectionSample values by offset, lowest first, using compareValues on the two offsets.
 */
package cn.ixvotra.app.domain.earthwork

class InterpolationOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
