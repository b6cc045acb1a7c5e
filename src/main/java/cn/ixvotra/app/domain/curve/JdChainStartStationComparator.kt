/*
 * Sorts JdChainElement values by their ss field in ascending order, smallest first.
 */
package cn.ixvotra.app.domain.curve

import kotlin.comparisons.compareValues

internal class JdChainStartStationComparator : Comparator<CurveCalculator.JdChainElement> {
    override fun compare(o1: CurveCalculator.JdChainElement, o2: CurveCalculator.JdChainElement): Int {
        // Swapping o1 and o2 here would reverse the order to largest first.
        return compareValues(o1.ss, o2.ss)
    }
}
