package cn.ixvotra.app.domain.base

import cn.ixvotra.app.domain.base.BaseMeasureCalculator as B
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Rows are keyed col0..colN as the schemas' project keys; X is north, Y east. */
class BaseMeasureCalculatorTest {
    private fun row(vararg cells: String) = cells.withIndex().associate { "col${it.index}" to it.value }
    private fun params(vararg values: String) = values.withIndex().associate { "param_${it.index}" to it.value }
    private val r707 = "70.710678119" // 50·√2

    @Test
    fun coordinateForwardAndReverse() {
        assertEquals(listOf("001", "P", "186.603", "250.000"), B.calcCoordForward(listOf(row("P", "100", "200", "30", "100"))).rows[0])
        assertEquals(listOf("001", "AB", "45°00′00.0″", "141.42"), B.calcCoordReverse(listOf(row("AB", "0", "0", "100", "100"))).rows[0])
        // radToDms rounds its seconds by formatting and parsing back; that must hold in a comma locale too.
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("45°00′00,0″", B.calcCoordReverse(listOf(row("AB", "0", "0", "100", "100"))).rows[0][2])
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun gaussForwardReverseAndZoneChange() {
        // On the central meridian 117° (6° zone 20), X is the WGS84 meridian arc to 30°: 3320113.398 m.
        // 2.9° off that meridian, Krüger's series gives X 3323656.688, Y 279870.393 (+ 500 km).
        val forward = B.calcGaussForward(listOf(row("P", "30", "117"), row("Q", "30", "119.54")), params("WGS84", "6度带", "是"))
        assertEquals(listOf("3320113.398", "500000.000"), forward.rows[0].drop(3))
        assertEquals(listOf("3323656.688", "779870.393"), forward.rows[1].drop(3))
        val reverse = B.calcGaussReverse(listOf(row("P", "3320113.398", "500000", "117")), params("WGS84", "", "是"))
        assertEquals(listOf("30°00′00.0″", "117°00′00.0″"), reverse.rows[0].drop(3))
        // B 30°, L 120° in zone 117 moves onto the meridian of zone 120.
        val e = B.ellipsoidParams("WGS84")
        val (x, y) = B.blToXY(30.0, 120.0, Math.toRadians(117.0), true, e.a, e.f)
        val zone = B.calcZoneConvert(listOf(row("P", "$x", "$y", "117", "120")), params("WGS84", "是"))
        assertEquals(listOf("3320113.398", "500000.000"), zone.rows[0].drop(3))
    }

    @Test
    fun coordinateTransformFourAndThreeParameters() {
        // Old (10,0)→(100,210) and (0,10)→(90,200): a 90° turn, scale 1, shift (100, 200).
        val data = listOf(row("C1", "10", "0", "100", "210"), row("C2", "0", "10", "90", "200"), row("T", "10", "10"))
        val four = B.calcCoordTransform(data, params("四参数", "3"))
        assertEquals(listOf("T", "10.000", "10.000", "90.000", "210.000"), four.rows.single())
        assertEquals(listOf("100.000", "200.000", "90.00000", "1.000000000"), four.summary.drop(1).map { it.second })
        // Three parameters only average the shifts: (90, 200).
        assertEquals(listOf("T", "10.000", "10.000", "100.000", "210.000"), B.calcCoordTransform(data, params("三参数", "3")).rows.single())
    }

    @Test
    fun intersectionsAndResections() {
        // P (50, 50) seen at 45° from A (0,0), B (0,100) and C (100,100).
        assertEquals(listOf("交会点 P", "P", "50.000", "50.000", ""), B.calcForwardIntersection(listOf(row("0", "0", "0", "100", "100", "100", "45", "45", "45", "45"))).rows[0])
        assertEquals(listOf("交会点 P", "P", "50.000", "50.000", ""), B.calcSideIntersection(listOf(row("0", "0", "0", "100", "45", "90"))).rows[0])
        // P (1000, 2000) sees BC and CA under 135° and AB under 90°.
        val resection = B.calcResection(listOf(row("1100", "2000", "135"), row("1000", "2100", "135"), row("900", "1900", "90")))
        assertEquals(listOf("P", "1000.000", "2000.000", ""), resection.rows[0])
        // P (−50, 50) is 50·√2 from A (0,0), B (0,100) and C (−100,100).
        assertEquals(listOf("P", "-50.000", "50.000"), B.calcDistResection(listOf(row("0", "0", "0", "100", "-100", "100", r707, r707, r707))).rows[0])
        // C's circle cannot reach B's: P comes from A and B alone.
        assertEquals(listOf("P", "-50.000", "50.000"), B.calcDistResection(listOf(row("0", "0", "0", "100", "-100", "100", r707, r707, "1"))).rows[0])
        assertEquals(listOf("P", "-50.000", "50.000"), B.calcAngleDistResection(listOf(row("0", "0", "0", "100", r707, r707, "90"))).rows[0])
    }

    @Test
    fun areaOfTenMetreSquare() {
        val result = B.calcArea(listOf(row("A", "0", "0"), row("B", "0", "10"), row("C", "10", "10"), row("D", "10", "0")))
        assertEquals(listOf("A", "0.000", "0.000", "10.00"), result.rows[0])
        assertEquals(listOf("总面积(m2)", "100.000", "0.010 公顷", ""), result.rows.last())
    }

    @Test
    fun mapSheetNumberAndSpan() {
        // 1:100万 sheets are 4° × 6°: 39.9°N 116.4°E is row 10, column 20.
        assertEquals("010-020", B.calcMapSheetGeo(listOf(row("P1", "39.9", "116.4")), params("1:100万")).rows[0][3])
        assertEquals("0.042° × 0.063°", B.calcMapSheetGeo(listOf(row("P1", "39.9", "116.4")), params("1:1万")).summary[1].second)
    }

    @Test
    fun detailPointFromStation() {
        // Station (0,0) H 10, instrument 1.5, oriented to (100,0); 90° and 10 m give (0, 10), H = 10 + 1.5 + 0 − 2.
        val data = listOf(
            row("S1", "0", "0", "10", "1.5", "", "D", "100", "0"),
            row("", "", "", "", "", "2", "", "", "", "P1", "90", "10", "0"),
        )
        assertEquals(listOf("P1", "0.000", "10.000", "9.5000", "2.000"), B.calcDetailSurvey(data).rows.single())
    }
}
