/*
 * Ascending offset order for SectionSample values; samples with equal offsets compare as zero.
 */
package cn.ixvotra.app.domain.earthwork

class MergeOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
