package cn.ixvotra.app.ui.module

import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.project.IosSampleProjectLoader
import cn.ixvotra.app.data.project.ModuleInputMode
import cn.ixvotra.app.data.project.ModuleProjectInputState
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleCalculationTest {
    private fun schema(key: String) = ModuleProjectSchemas.find(key)!!

    @Test
    fun everySampleLoadsAndCalculates() {
        val schemas = ModuleProjectSchemas.all.filter { it.inputMode != ModuleInputMode.File }
        assertEquals(38, schemas.size)
        schemas.forEach { schema ->
            val key = schema.moduleKey
            val state = IosSampleProjectLoader.load(ApplicationProvider.getApplicationContext(), schema)
            assertNotNull(key, state)
            assertTrue(key, state!!.fields.isNotEmpty() || state.rows.isNotEmpty())
            val calculation = calculateModule(schema, state)
            val result = calculation.result
            assertNull(key, calculation.errorMessage)
            // Adjust errors are a one-column "提示" table, base-measure errors an empty table or an "错误" summary.
            assertTrue(key, result.rows.isNotEmpty() && result.columns.size > 1 && result.summary.none { it.first == "错误" })
            assertEquals(key, key == "contour-draw", calculation.contour != null)
        }
    }

    @Test
    fun circleStakesBecomeRowsSummaryAndPlanPoints() {
        // R 100, Δ 90° (dd.mmss), JD K0+200 at (1000, 1000), ZY tangent due north, extra stake at the QZ:
        // T = 100, L = 157.080, ZY K0+100 = (900, 1000), QZ 78.540 m on = (900 + 100 sin 45°, 1100 − 100 cos 45°).
        val state = ModuleProjectInputState(
            fields = mapOf(
                "radius" to "100", "deflection" to "90.0000", "jdStation" to "K0+200", "spacing" to "20",
                "jdX" to "1000", "jdY" to "1000", "zyAzimuth" to "0", "addStake" to "K0+178.54",
            ),
        )
        val result = calculateModule(schema("circle-layout"), state).result
        // Stakes 100, 120, 140, 160, 178.54, 180, …, 240 and the YZ at 257.080.
        assertEquals(10, result.rows.size)
        assertEquals(listOf("1 ZY", "K0+100.000", "900.000", "1000.000", "0°00′00.0″", "0°00′00.0″", "0.000"), result.rows[0])
        assertEquals(listOf("5 QZ", "K0+178.540", "970.711", "1029.289"), result.rows[4].take(4))
        assertEquals("K0+257.080", result.rows.last()[1])
        val summary = result.summary.toMap()
        assertEquals("100.000", summary["切线长T"])
        assertEquals("157.080", summary["曲线长L"])
        assertEquals("90°00′00.0″", summary["转角α"])
        assertEquals(listOf("main", "Center", "main"), listOf(0, 1, 4).map { result.points[it].type })
        assertEquals(970.711, result.points[4].x, 1e-3)
        assertEquals(1029.289, result.points[4].y, 1e-3)
    }

    @Test
    fun errorsAndTypedValuesReachTheCalculators() {
        // A curve error becomes the error table.
        val circle = calculateModule(schema("circle-layout"), ModuleProjectInputState(mapOf("radius" to "0")))
        assertEquals(CalculationErrorTitle, circle.result.title)
        assertEquals("半径必须大于0", circle.errorMessage)
        // Form fields reach the col slots: 100 m on azimuth 30° from (1000, 500) ends at (1086.603, 550.000).
        val forward = calculateModule(
            schema("coord-forward"),
            ModuleProjectInputState(mapOf("name" to "P1", "x" to "1000", "y" to "500", "azimuth" to "30.0000", "distance" to "100")),
        )
        assertEquals(listOf("001", "P1", "1086.603", "550.000"), forward.result.rows.single())
        // Vertical profile points: x = station, y = design elevation (i1 2%, BVC 50 m before the BPD at 100.00).
        val vertical = calculateModule(
            schema("vertical-layout"),
            ModuleProjectInputState(mapOf("radius" to "5000", "grade1" to "2", "grade2" to "0", "bpdStation" to "K1+000", "bpdElevation" to "100", "spacing" to "20")),
        ).result
        assertEquals(950.0, vertical.points.first().x, 1e-9)
        assertEquals(99.0, vertical.points.first().y, 1e-9)
    }

    @Test
    fun contourEarthworkOptionLabelsAreTranslated() {
        // Two 20 m contours at 10 m and 12 m. "水平面" must mean a level design at 11 m (not the slope
        // plane at slopeBaseH 20); "手动采样" must sample every 5 m (auto spacing would be 0.1 m).
        val state = ModuleProjectInputState(
            fields = mapOf(
                "spacingMode" to "手动采样", "spacing" to "5", "noise" to "0", "designType" to "水平面", "designHeight" to "11",
                "slopeBaseH" to "20", "slopeX" to "0", "slopeY" to "0", "slopeRotation" to "0",
            ),
            rows = listOf(mapOf("elevation" to "10", "coords" to "0,0;0,20"), mapOf("elevation" to "12", "coords" to "10,0;10,20")),
        )
        val points = calculateModule(schema("contour-earthwork"), state).result.points
        val tin = points.filter { it.type.startsWith("earth:tin") }
        assertTrue(tin.isNotEmpty() && tin.all { it.designZ == 11.0 })
        assertTrue(points.count { it.type == "earth:point" } <= 10)
    }
}
