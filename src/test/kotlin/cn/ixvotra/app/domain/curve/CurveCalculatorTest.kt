package cn.ixvotra.app.domain.curve

import cn.ixvotra.app.domain.curve.CurveCalculator.PointType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.hypot

/** Hand-made alignments; X is north, Y east, and a right turn runs from +X towards +Y. */
class CurveCalculatorTest {
    private val mm = 1e-3

    private fun assertXy(x: Double, y: Double, p: CurveCalculator.LinePoint, tol: Double = mm) {
        assertEquals("X of ${p.name}", x, p.coordX, tol); assertEquals("Y of ${p.name}", y, p.coordY, tol)
    }

    private fun centres(points: List<CurveCalculator.LinePoint>) = points.filter { it.type == PointType.Center }

    @Test
    fun lineStakesEvery20mWithLeftEdge() {
        // 3-4-5 line of 50 m: station 20 lies at (12, 16); the left edge is 5 m at azimuth − 90°.
        val out = CurveCalculator.calcLine(CurveCalculator.LineInput(endX = 30.0, endY = 40.0, spacing = 20.0, leftOffset = 5.0))
        assertEquals(50.0, out.lineLength, 1e-9); assertEquals(50.0, out.endStation, 1e-9)
        assertEquals(listOf(0.0, 20.0, 40.0, 50.0), centres(out.points).map { it.station })
        val at20 = out.points.filter { it.station == 20.0 }
        assertEquals("K0+20.000", at20[0].name)
        assertXy(12.0, 16.0, at20[0]); assertXy(16.0, 13.0, at20[1])
        assertEquals("起点和终点不能重合", CurveCalculator.calcLine(CurveCalculator.LineInput()).errorMessage)
    }

    @Test
    fun circleOfRadius100Turning90() {
        // R 100, Δ 90° right at JD (1000, 1000) heading north: T 100, L 50π, E 41.421, centre (900, 1100).
        val out = CurveCalculator.calcCircle(CurveCalculator.CircleInput(100.0, 90.0, 1000.0, 20.0, 1000.0, 1000.0))
        assertEquals(100.0, out.tangentLength, 1e-6); assertEquals(157.0796, out.curveLength, 1e-4)
        assertEquals(41.4214, out.externalDistance, 1e-4); assertEquals(42.9204, out.tangentDefect, 1e-4)
        assertEquals(900.0, out.zyStation, mm); assertEquals(978.5398, out.qzStation, 1e-4)
        assertEquals("1 ZY", out.points.first().name)
        assertXy(900.0, 1000.0, out.points.first()); assertXy(1000.0, 1100.0, out.points.last())
        out.points.forEach { assertEquals(100.0, hypot(it.coordX - 900.0, it.coordY - 1100.0), mm) }
    }

    @Test
    fun verticalCrestCurve() {
        // R 3000, +2% then −1%: T 45, L 90, E = T²/2R = 0.3375; BVC 955 at 99.1, EVC 1045 at 99.55.
        val out = CurveCalculator.calcVertical(CurveCalculator.VerticalInput(3000.0, 2.0, -1.0, 1000.0, 100.0, 15.0))
        assertEquals(45.0, out.tangentLength, 1e-9); assertEquals(90.0, out.curveLength, 1e-9)
        assertEquals(0.3375, out.externalDistance, 1e-9)
        assertEquals(99.1, out.bvcElevation, 1e-9); assertEquals(99.55, out.evcElevation, 1e-9)
        val at = out.points.associate { it.station to it.coordY }
        assertEquals(100.0 - 0.3375, at.getValue(1000.0), 1e-9)
        assertEquals(99.55, at.getValue(1045.0), 1e-9)
    }

    @Test
    fun virtualFocusEndsOnBaselinePointB() {
        // A at the ZH, AB 100 with 30° at A and B: the JD is 57.735 from each, so with R 100 and no
        // spiral (T = 57.735) the curve runs from A to B = (86.603, 50).
        val out = CurveCalculator.calcVirtualFocus(
            CurveCalculator.VirtualFocusInput(jdStation = 1000.0, jaDeg = 30.0, jbDeg = 30.0, baselineAB = 100.0, radius = 100.0, interval = 20.0)
        )
        assertEquals(1000.0, out.zhStation, mm); assertEquals(1104.720, out.hzStation, mm)
        assertEquals("1 ZH", out.points.first().name); assertEquals(out.hzStation, out.points.last().station, 1e-9)
        assertXy(86.603, 50.0, out.points.last())
        assertEquals(86.603, out.jdbX, mm); assertEquals(50.0, out.jdbY, mm)
    }

    @Test
    fun threePointSymmetricCurve() {
        // 30° at A, B and C with AB = BC = 100: AC = 193.185 at 15° off AB, the JD lies 136.603
        // ahead of A; with R 100 (T 100) ZH is at 1036.603 and HZ at (136.603, 100).
        val out = CurveCalculator.calcThreePoint(
            CurveCalculator.ThreePointInput(1000.0, jaDeg = 30.0, jbDeg = 30.0, jcDeg = 30.0, baselineAB = 100.0, baselineBC = 100.0, radius = 100.0, interval = 20.0)
        )
        assertEquals(193.185, out.ac, mm); assertEquals(136.603, out.ad, mm)
        assertEquals(1036.603, out.zhStation, mm); assertEquals(1193.683, out.hzStation, mm)
        assertXy(36.603, 0.0, out.points.first()); assertXy(136.603, 100.0, out.points.last())
        assertEquals(86.603, out.jdbX, mm); assertEquals(50.0, out.jdbY, mm)
        assertEquals(136.603, out.jdcX, mm); assertEquals(136.603, out.jdcY, mm)
    }

    @Test
    fun sCurveRightThenLeftAndMirrored() {
        // Two R 100 arcs of 30° without spirals: T = 26.795 each, JDB 53.590 from JDA at 30°, and
        // HZ 26.795 north of JDB. A left-hand S mirrors every Y.
        for (side in listOf(1.0, -1.0)) {
            val out = CurveCalculator.calcSCurve(
                CurveCalculator.SCurveInput(1000.0, jaDeg = 30.0 * side, jbDeg = 30.0, radiusA = 100.0, radiusB = 100.0, interval = 20.0)
            )
            assertEquals(973.205, out.zhStation, mm); assertEquals(1077.925, out.hzStation, mm)
            assertXy(-26.795, 0.0, out.points.first()); assertXy(73.205, 26.795 * side, out.points.last())
            assertEquals(46.410, out.jdbX, mm); assertEquals(26.795 * side, out.jdbY, mm)
        }
    }

    @Test
    fun eggCurveStakesZhAndHz() {
        val out = CurveCalculator.calcEggCurve(
            CurveCalculator.EggCurveInput(1000.0, pjaDeg = 30.0, pjbDeg = 20.0, spiralLengthA = 30.0, radiusA = 300.0,
                compoundSpiralLength = 20.0, radiusB = 200.0, spiralLengthB = 30.0, interval = 20.0)
        )
        assertNull(out.errorMessage)
        // Key stations chain: HY = ZH + LsA, YH1 = HY + ly1, QZ = YH1 + Lf, YH2 = QZ + ly2, HZ = YH2 + LsB.
        assertEquals(out.zhStation + 30.0, out.hyStation, 1e-9)
        assertEquals(out.yh1Station + 20.0, out.qzStation, 1e-9)
        assertEquals(out.yh2Station + 30.0, out.hzStation, 1e-9)
        val c = centres(out.points)
        assertEquals("1 ZH", c.first().name); assertEquals(out.zhStation, c.first().station, 1e-9)
        assertTrue(c.last().name.endsWith(" HZ")); assertEquals(out.hzStation, c.last().station, 1e-9)
    }

    @Test
    fun compoundCurveOfTwoArcs() {
        // R 100 over 30° then R 200 over 30°, no spirals: ZH 26.795 before JDA, exit JDB at 80.385
        // along 30°, HZ 53.590 beyond JDB along 60° = (96.410, 86.603).
        val out = CurveCalculator.calcCompoundCurve(
            CurveCalculator.CompoundCurveInput(1000.0, pjaDeg = 30.0, pjbDeg = 30.0, radiusA = 100.0, radiusB = 200.0, interval = 20.0)
        )
        assertEquals(973.205, out.zhStation, mm); assertEquals(1130.285, out.hzStation, mm)
        assertEquals(69.615, out.jdbX, mm); assertEquals(40.192, out.jdbY, mm)
        val c = centres(out.points)
        assertEquals("1 ZH", c.first().name); assertXy(-26.795, 0.0, c.first())
        assertEquals(1130.285, c.last().station, mm); assertXy(96.410, 86.603, c.last())
    }

    @Test
    fun comprehensiveCurveWithoutSpiralIsTheCircle() {
        // Spiral length 0 is allowed and gives the plain circle of circleOfRadius100Turning90.
        val out = CurveCalculator.calcComprehensiveCurve(
            CurveCalculator.ComprehensiveCurveInput(100.0, 90.0, 1000.0, 0.0, 20.0, 1000.0, 1000.0)
        )
        assertEquals(100.0, out.tangentLength, 1e-6); assertEquals(157.0796, out.curveLength, 1e-4)
        assertEquals(41.4214, out.externalDistance, 1e-4)
        val c = centres(out.points)
        assertEquals(900.0, c.first().station, mm); assertXy(900.0, 1000.0, c.first())
        assertEquals(1057.080, c.last().station, mm); assertXy(1000.0, 1100.0, c.last())
    }

    @Test
    fun comboLineThenQuarterCircle() {
        // 100 m north, then R 100 right over 50π: ends at (200, 100) heading east.
        val out = CurveCalculator.calcCombo(
            CurveCalculator.ComboInput(
                listOf(
                    CurveCalculator.ComboElementInput(0.0, 0.0, 1, "QD"), CurveCalculator.ComboElementInput(100.0, 0.0, 1),
                    CurveCalculator.ComboElementInput(100.0, 100.0, 1), CurveCalculator.ComboElementInput(257.0796, 100.0, 1, "ZD"),
                ),
                interval = 50.0,
            )
        )
        val at = out.points.associateBy { it.station }
        assertEquals("001 中桩", at.getValue(0.0).name); assertXy(50.0, 0.0, at.getValue(50.0)); assertXy(100.0, 0.0, at.getValue(100.0))
        assertEquals("ZD 中桩", out.points.last().name); assertXy(200.0, 100.0, out.points.last())
        assertEquals("至少需要 2 个线元", CurveCalculator.calcCombo(CurveCalculator.ComboInput()).errorMessage)
    }

    @Test
    fun rampsComeInNameOrder() {
        // Ramp A: 100 m north from (0, 0), then R 100 to the right over 50π; ramp B starts elsewhere.
        fun ramp(name: String, x: String) = listOf(
            CurveCalculator.RampRowInput(name, startX = x, startY = "0", azimuth = "0"),
            CurveCalculator.RampRowInput(segId = "1", endStation = "100", radius = "0"),
            CurveCalculator.RampRowInput(segId = "2", endStation = "100", radius = "100"),
            CurveCalculator.RampRowInput(segId = "3", endStation = "257.0796", radius = "100"),
        )
        val out = CurveCalculator.calcRamp(ramp("B", "500") + ramp("A", "0"), 0.0, 0.0, 50.0)
        assertEquals("2", out.summary.first().second)
        val a = out.points.filter { it.rampName == "A" }
        assertEquals("A", out.points.first().rampName)
        assertEquals("A 001", a.first().name); assertXy(100.0, 0.0, a.first { it.station == 100.0 })
        assertXy(200.0, 100.0, a.last())
        assertXy(700.0, 100.0, out.points.last())
    }

    @Test
    fun jdFullLayoutWithOneCircle() {
        // JD0 (0,0) → JD1 (100,0) → JD2 (100,100), R 50 at JD1: a right turn of 90°, T 50, L 25π.
        val out = CurveCalculator.calcJDFullLayout(
            CurveCalculator.JDFullInput(
                listOf(
                    CurveCalculator.JDFullRowInput("JD0", "K0+000", 0.0, 0.0),
                    CurveCalculator.JDFullRowInput("JD1", "", 100.0, 0.0, 50.0),
                    CurveCalculator.JDFullRowInput("JD2", "", 100.0, 100.0),
                ),
                interval = 50.0,
            )
        )
        val at = out.points.associateBy { it.name }
        assertXy(50.0, 0.0, at.getValue("JD1-ZY")); assertEquals(50.0, at.getValue("JD1-ZY").station, 1e-9)
        assertXy(85.355, 14.645, at.getValue("JD1-QZ"))
        assertXy(100.0, 50.0, at.getValue("JD1-YZ")); assertEquals(128.540, at.getValue("JD1-YZ").station, mm)
        assertXy(100.0, 100.0, out.points.last())
        // stake azimuths are bearings from north: the first leg runs north, the last one east
        assertEquals(0.0, at.getValue("JD1-ZY").azimuth, 1e-9)
        assertEquals(PI / 2, at.getValue("JD1-YZ").azimuth, 1e-9)
        assertEquals(listOf("JD1-ZY", "JD1-QZ", "JD1-YZ"), out.mainPoints.map { it.name })
        assertEquals("178.540m", out.summary[1].second)
        val e = out.curveElements.single()
        assertEquals(listOf("右偏", "50.000", "78.540", "20.711"), listOf(e.turn, e.t1, e.curveLen, e.extDist))
    }
}
