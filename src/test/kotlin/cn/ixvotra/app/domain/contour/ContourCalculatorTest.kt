package cn.ixvotra.app.domain.contour

import cn.ixvotra.app.domain.contour.ContourCalculator.PointInput
import cn.ixvotra.app.domain.contour.ContourCalculator.SourceContourLine
import org.junit.Assert.assertEquals
import org.junit.Test

class ContourCalculatorTest {
    @Test
    fun valleyGivesTwoLinesAtLevel5() {
        // h = |x − 5|·2 over x 0..10, y 0..10: the 5 m contour is the two lines x = 2.5 and x = 7.5.
        val pts = listOf(0.0, 5.0, 10.0).flatMap { x -> listOf(0.0, 10.0).map { y -> PointInput("", x, y, kotlin.math.abs(x - 5) * 2) } }
        val out = ContourCalculator.calcContourDraw(ContourCalculator.ContourInput(pts, 5.0, minElevation = 5.0, maxElevation = 5.0, smoothFactor = 0))
        val line = out.contours.single()
        // Pairs are (y, x).
        assertEquals(listOf(2.5, 7.5), line.segments.map { seg -> seg.map { it.second }.distinct().single() }.sorted())
        assertEquals(listOf("5.00", "首曲线", "2", "20.00"), out.table.rows.single())
        assertEquals("2", out.table.summary.toMap()["总条数"])
        // On the plane h = 2x + y the 15 m level runs from (7.5, 0) through the grid point (5, 5)
        // to (2.5, 10): one line, √125 = 11.18 m long, with no piece counted twice.
        val plane = listOf(0.0, 5.0, 10.0).flatMap { x -> listOf(0.0, 5.0, 10.0).map { y -> PointInput("", x, y, 2 * x + y) } }
        val level = ContourCalculator.calcContourDraw(ContourCalculator.ContourInput(plane, 5.0, minElevation = 15.0, maxElevation = 15.0, smoothFactor = 0))
        assertEquals(listOf("15.00", "首曲线", "1", "11.18"), level.table.rows.single())
    }

    @Test
    fun contourEarthworkUniformAndSloped() {
        // Two 10 m contours at 10 m, sampled every 5 m: the TIN covers x 5..10, y 0..10 (50 m²).
        val contours = listOf(SourceContourLine(10.0, listOf(0.0 to 0.0, 10.0 to 0.0)), SourceContourLine(10.0, listOf(0.0 to 10.0, 10.0 to 10.0)))
        val input = ContourCalculator.ContourEarthworkInput(contours, "manual", 5.0, designHeight = 12.0)
        val flat = ContourCalculator.calcContourEarthwork(input)
        assertEquals(listOf("0.00 m³", "100.00 m³", "填 100.00 m³"), flat.table.summary.take(3).map { it.second })
        // A plane rising 10% in x from (5, 0) at 10 m: depth 0 to 0.5, mean 0.25 over 50 m².
        val slope = ContourCalculator.calcContourEarthwork(input.copy(designType = "slope", slopeBaseHeight = 10.0, slopeXPercent = 10.0))
        assertEquals(12.5, slope.triangles.sumOf { it.fillVolume }, 1e-9)
        assertEquals("请先加载等高线数据", ContourCalculator.calcContourEarthwork(input.copy(contours = emptyList())).errorMessage)
    }
}
