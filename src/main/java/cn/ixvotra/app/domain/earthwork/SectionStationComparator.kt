/*
 * Sorts SectionInput values by station in ascending order, so lower stations come first.
 */
package cn.ixvotra.app.domain.earthwork

class SectionStationComparator : Comparator<EarthworkCalculator.SectionInput> {
    override fun compare(a: EarthworkCalculator.SectionInput, b: EarthworkCalculator.SectionInput): Int = compareValues(a.station, b.station)
}
