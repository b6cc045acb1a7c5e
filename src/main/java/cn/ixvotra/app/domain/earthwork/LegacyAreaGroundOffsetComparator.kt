/*
 * Compares SectionSample values only by offset, so sorting yields increasing offsets.
 */
package cn.ixvotra.app.domain.earthwork

class LegacyAreaGroundOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
