/*
 * Sorts SectionSample values by offset, smallest first; equal offsets compare as zero.
 */
package cn.ixvotra.app.domain.earthwork

class AreaDesignOffsetComparator : Comparator<EarthworkCalculator.SectionSample> {
    override fun compare(a: EarthworkCalculator.SectionSample, b: EarthworkCalculator.SectionSample): Int = compareValues(a.offset, b.offset)
}
