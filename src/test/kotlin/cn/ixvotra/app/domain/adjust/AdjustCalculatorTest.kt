package cn.ixvotra.app.domain.adjust

import cn.ixvotra.app.domain.adjust.AdjustCalculator.LevelRow
import cn.ixvotra.app.domain.adjust.AdjustCalculator.TraverseRow
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** X is north, Y east; angles are left angles, written D.MMSS. */
class AdjustCalculatorTest {
    private fun xy(result: AdjustCalculator.AdjustResult) = result.table.rows.map { it[7] + "," + it[8] }
    private fun summary(result: AdjustCalculator.AdjustResult) = result.table.summary.toMap()

    // A (0,100) → B (100,100), then the square B → P1 east → P2 north → P3 west → B; leg P1–P2 is
    // measured 0.04 m long, so fx = 0.04 is spread by distance over 400.04 m.
    private val closed = listOf(
        TraverseRow("A", "0", "100"), TraverseRow("B", "100", "100", "270", "100"), TraverseRow("P1", angle = "90", distance = "100.04"),
        TraverseRow("P2", angle = "90", distance = "100"), TraverseRow("P3", angle = "90", distance = "100"), TraverseRow("B", angle = "180"),
    )
    private val free = listOf(TraverseRow("S", "0", "0", "180", "100"), TraverseRow("P1", angle = "180", distance = "100.04"), TraverseRow("E", "200", "0"))
    private val level = listOf(LevelRow("A", "100"), LevelRow("B", "", "1.000", "100"), LevelRow("C", "", "-0.500", "200"), LevelRow("A", "", "-0.494", "300"))

    @Test
    fun traverseInFourModes() {
        val close = AdjustCalculator.calcTraverse(closed, "close")
        assertEquals(listOf("99.990,200.000", "200.020,200.000", "200.010,100.000", "100.000,100.000"), xy(close).subList(2, 6))
        assertEquals(listOf("0.040m", "1:10001.000", "400.040m"), listOf("纵坐标差fx", "相对闭合差", "导线全长").map { summary(close).getValue(it) })

        // Link: A (0,0) → B (100,0), east to P1, north to C (200,100), which sights D (300,100); P1–C is 0.03 m long.
        val accord = AdjustCalculator.calcTraverse(
            listOf(TraverseRow("A", "0", "0"), TraverseRow("B", "100", "0", "270", "100"), TraverseRow("P1", angle = "90", distance = "100.03"),
                TraverseRow("C", "200", "100", "180"), TraverseRow("D", "300", "100")), "accord",
        )
        assertEquals(listOf("99.985,100.000", "200.000,100.000"), xy(accord).subList(2, 4))
        assertEquals("1:6667.667", summary(accord).getValue("相对闭合差"))

        // Branch: 90°30′ at B turns the legs to azimuth 270°30′.
        val branch = AdjustCalculator.calcTraverse(
            listOf(TraverseRow("A", "0", "100"), TraverseRow("B", "100", "100", "90.3", "100"), TraverseRow("P1", angle = "180", distance = "100"), TraverseRow("P2")), "branch",
        )
        assertEquals("90 30 00.0", branch.table.rows[1][1])
        assertEquals(listOf("100.873,0.004", "101.745,-99.992"), xy(branch).subList(2, 4))

        // Free traverse S → P1 → E due north with a leg 0.04 m long: it must land on E.
        val undefined = AdjustCalculator.calcTraverse(free, "undefined")
        assertEquals(listOf("99.980", "200.000"), undefined.table.rows.drop(1).map { it[7] })
        assertEquals("200.040m", summary(undefined).getValue("导线全长"))
        // Toward E due east, the first leg runs east too: P1 lies on the line, nothing to close.
        val east = AdjustCalculator.calcTraverse(listOf(free[0], TraverseRow("P1", angle = "180", distance = "100"), TraverseRow("E", "0", "200")), "undefined")
        assertEquals(listOf("0.000,100.000", "0.000,200.000"), xy(east).drop(1))
        assertEquals("0.000m", summary(east).getValue("全长闭合差"))
    }

    @Test
    fun levellingInThreeModes() {
        // Loop closure 6 mm over 600 m: −1, −2 and −3 mm by distance; 6/√0.6 = 7.746 mm per km.
        val close = AdjustCalculator.calcLevel(level, "close")
        assertEquals(listOf("100.000", "100.999", "100.497", "100.000"), close.table.rows.map { it[1] })
        assertEquals(listOf("600.000", "6.000", "7.746"), close.table.summary.map { it.second })
        // Link to D 101.502: Σh 1.506 gives 4 mm, spread −1, −1, −2 mm.
        val accord = AdjustCalculator.calcLevel(
            listOf(LevelRow("A", "100"), LevelRow("B", "", "1.000", "100"), LevelRow("C", "", "0.500", "100"), LevelRow("D", "101.502", "0.006", "200")), "accord",
        )
        assertEquals(listOf("100.000", "100.999", "101.498", "101.502"), accord.table.rows.map { it[1] })
        assertEquals("4.000", accord.table.summary[1].second)
        val branch = AdjustCalculator.calcLevel(listOf(LevelRow("A", "100"), LevelRow("B", "", "1.234", "50")), "branch")
        assertEquals(listOf("101.234", "0.000"), listOf(branch.table.rows[1][1], branch.table.summary[1].second))
        assertEquals(listOf(0.0 to 100.0, 50.0 to 101.234), branch.points.map { it.x to it.y })
    }

    @Test
    fun resultsDoNotDependOnTheLocale() {
        // Graph points and azimuths are read back from the formatted cells.
        val calc = { listOf(AdjustCalculator.calcTraverse(closed, "close"), AdjustCalculator.calcTraverse(free, "undefined"), AdjustCalculator.calcLevel(level, "close")) }
        val expected = calc()
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals(expected, calc())
        } finally {
            Locale.setDefault(default)
        }
        assertEquals(6, expected[0].points.size)
    }
}
