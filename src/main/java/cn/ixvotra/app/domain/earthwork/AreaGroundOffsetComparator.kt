/*
 * Orders SectionSample values by ascending offset; equal offsets return zero, so a stable sort
 * keeps their order.
 */
package cn.ixvotra.app.domain.earthwork

class AreaGroundOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
