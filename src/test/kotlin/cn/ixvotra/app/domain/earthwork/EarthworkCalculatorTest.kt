package cn.ixvotra.app.domain.earthwork

import cn.ixvotra.app.domain.model.TableResult
import org.junit.Assert.assertEquals
import org.junit.Test

class EarthworkCalculatorTest {
    private fun pts(vararg p: String) = p.map { r -> r.split(",").mapIndexed { i, v -> "col$i" to v }.toMap() }
    private fun TableResult.sum(key: String) = summary.first { it.first == key }.second
    private fun level(h: String) = mapOf("gridSize" to "10", "designType" to "水平面", "designHeight" to h)

    @Test
    fun gridFlatAndHalfCutCells() {
        // 20 m × 20 m of ground 1 m above the design plane: 4 cells, cut = 400 m² × 1 m.
        val flat = EarthworkCalculator.calcGridEarthwork(pts("A,0,0,11", "B,20,0,11", "C,0,20,11", "D,20,20,11"), level("10"))
        assertEquals(4, flat.rows.size)
        assertEquals(listOf("400.00 m³", "0.00 m³", "挖 400.00 m³"), listOf("总挖方", "总填方", "净方量").map { flat.sum(it) })
        assertEquals(11.0, flat.points.first().z!!, 0.0)
        assertEquals(10.0, flat.points.first().designZ!!, 0.0)
        // One cell, depths +2 on x = 0 and −2 on x = 10: the zero line halves it, 50 m² × 1 m each way.
        val half = EarthworkCalculator.calcGridEarthwork(pts("A,0,0,12", "B,0,10,12", "C,10,0,8", "D,10,10,8"), level("10"))
        assertEquals(listOf("1-1", "10.00", "10.00", "50.00", "50.00", "混合"), half.rows.single())
        // Slope plane 10 + 10 %·X from (0,0): design 10 at x = 0, 11 at x = 10; depths 2, 2, −3, −3, net 100 m² × −0.5 m.
        val slope = EarthworkCalculator.calcGridEarthwork(
            pts("A,0,0,12", "B,0,10,12", "C,10,0,8", "D,10,10,8"),
            mapOf("gridSize" to "10", "designType" to "斜面", "slopeStartX" to "0", "slopeStartY" to "0", "slopeBaseH" to "10", "slopeX" to "10"),
        )
        assertEquals("填 50.00 m³", slope.sum("净方量"))
        assertEquals("至少需要3个有效点", EarthworkCalculator.calcGridEarthwork(pts("A,0,0,1", "B,1,1,1"), level("10")).rows[0][0])
    }

    @Test
    fun dtmFlatMixedAndDegenerate() {
        val flat = EarthworkCalculator.calcDtmEarthwork(pts("A,0,0,11", "B,10,0,11", "C,0,10,11", "D,10,10,11"), level("10"))
        assertEquals(2, flat.rows.size)
        assertEquals("100.00 m³", flat.sum("总挖方"))
        // Depths +2, −1, −1 on a 50 m² triangle: the cut corner keeps (2/3)² of the area at mean depth 2/3,
        // 50·8/27 = 14.81 m³, and the net is 0, so fill is the same.
        val mixed = EarthworkCalculator.calcDtmEarthwork(pts("A,0,0,12", "B,10,0,9", "C,0,10,9"), level("10"))
        assertEquals(listOf("1", "50.00", "14.81", "14.81", "混合"), mixed.rows.single())
        // Design points at the same height as a level plane give the same result.
        val byPoints = EarthworkCalculator.calcDtmEarthwork(pts("A,0,0,12", "B,10,0,9", "C,0,10,9"), mapOf("designType" to "设计点", "designPoints" to "0,0,10;10,10,10"))
        assertEquals(mixed.rows, byPoints.rows)
        assertEquals("三角网生成失败，请检查点分布", EarthworkCalculator.calcDtmEarthwork(pts("A,0,0,1", "B,1,1,1", "C,2,2,1"), level("10")).rows[0][0])
        assertEquals("请设置设计面参数", EarthworkCalculator.calcDtmEarthwork(pts("A,0,0,1", "B,1,0,1", "C,0,1,1"), mapOf("designType" to "设计点")).rows[0][0])
    }

    @Test
    fun sectionsAverageEndPrismoidAndTemplate() {
        val two = pts("1,K0+000,5,11,5,11", "2,K0+020,5,12,5,12")
        // No platform: level design at 10 across ±5 m, areas 10 and 20 m², V = (10 + 20)/2 · 20.
        val plain = mapOf("designElevation" to "10", "platformWidth" to "0", "volumeMethod" to "average_end")
        val avg = EarthworkCalculator.calcSectionEarthwork(two, plain)
        assertEquals(listOf("10.00", "20.00"), avg.rows.map { it[4] })
        assertEquals("300.00 m³", avg.sum("总挖方"))
        assertEquals(2, avg.sections.size)
        // Prismoid: 20/3 · (10 + 20 + √200) = 294.28.
        assertEquals("294.28 m³", EarthworkCalculator.calcSectionEarthwork(two, plain + ("volumeMethod" to "prismoidal")).sum("总挖方"))
        // 10 m platform in 1 m of cut, ditches 0.6 × 0.4, cut slopes 1:1: 10 + 2·0.6 (over the ditches)
        // + 2·0.24 (ditches) + 2·0.5 (slope triangles) = 12.68 m².
        val road = mapOf("designElevation" to "10", "platformWidth" to "10", "ditchWidth" to "0.6", "ditchDepth" to "0.4",
            "slopeRatioCutLeft" to "1", "slopeRatioCutRight" to "1", "slopeRatioFillLeft" to "1.5", "slopeRatioFillRight" to "1.5")
        val cut = EarthworkCalculator.calcSectionEarthwork(pts("1,0,10,11,10,11", "2,20,10,11,10,11"), road)
        assertEquals("12.68", cut.rows[0][4])
        assertEquals("253.60 m³", cut.sum("总挖方"))
        // 1 m of fill, slopes 1:1.5, no ditch: 10 + 2 · 0.75 = 11.5 m².
        val fill = EarthworkCalculator.calcSectionEarthwork(pts("1,0,10,9,10,9", "2,20,10,9,10,9"), road)
        assertEquals(listOf("0.00", "11.50"), fill.rows[1].subList(4, 6))
        assertEquals("至少需要2个有效断面", EarthworkCalculator.calcSectionEarthwork(two.take(1), plain).rows[0][0])
    }
}
