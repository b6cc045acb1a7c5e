package cn.ixvotra.app.ui.module

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import cn.ixvotra.app.data.project.ProjectPayloadMapper
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.module.ModuleWorkTab.Graph
import cn.ixvotra.app.ui.module.ModuleWorkTab.Graph2D
import cn.ixvotra.app.ui.module.ModuleWorkTab.Graph3D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModuleGraphsTest {
    @get:Rule
    val rule = createComposeRule()

    private var shown by mutableStateOf<Triple<ModuleWorkTab, String, ModuleCalculation>?>(null)

    /** Sample fields of the module's schema, plus rows given as comma-separated cells in column order. */
    private fun calc(key: String, vararg rows: String): ModuleCalculation {
        val schema = ModuleProjectSchemas.find(key)!!
        val columns = schema.rowColumns.map { it.key }
        return calculateModule(schema, ProjectPayloadMapper.defaults(schema).copy(rows = rows.map { columns.zip(it.split(',')).toMap() }))
    }

    private lateinit var view: View
    private var canvasOrigin = Offset.Zero
    private lateinit var drawn: Bitmap

    /** Opens the tab, draws the window and gives the size of the graph's canvas. */
    private fun open(tab: ModuleWorkTab, key: String, calculation: ModuleCalculation): Size {
        assertTrue(tab in moduleGraphTabs(key))
        shown = Triple(tab, key, calculation)
        return drawCanvas()
    }

    private fun drawCanvas(): Size {
        rule.waitForIdle()
        val root = view.rootView
        drawn = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val node = rule.onNodeWithTag(GraphCanvasTag).assertIsDisplayed().fetchSemanticsNode()
        canvasOrigin = node.boundsInWindow.topLeft
        return node.size.toSize()
    }

    /** The points lie inside the canvas, and something was drawn (not the white ground) at each. */
    private fun assertInside(size: Size, points: List<Offset>) {
        assertTrue(points.isNotEmpty())
        points.forEach {
            assertTrue("$it outside $size", it.x in 0f..size.width && it.y in 0f..size.height)
            val at = it + canvasOrigin
            assertTrue("nothing drawn at $it", drawn.getPixel(at.x.toInt(), at.y.toInt()) != android.graphics.Color.WHITE)
        }
    }

    @Test
    fun eachGraphFamilyDrawsItsResultInsideTheCanvas() {
        rule.setContent { view = LocalView.current; shown?.let { (tab, key, c) -> ModuleGraphTab(tab, key, c, Modifier.size(360.dp, 560.dp)) } }

        // Plan sketch of a line's stakes, and a point graph (A, B, C known, P calculated).
        for (key in listOf("line-layout", "forward-intersection")) {
            val c = calc(key)
            val size = open(Graph, key, c)
            val viewport = lineGraphViewport(c.result.points, size.width, size.height)!!
            assertInside(size, c.result.points.map(LineSketchScreenMapper(viewport)))
        }
        // The legend hides the known points: the plan fits P alone and leaves blank where A, B, C would be.
        rule.onNodeWithText("网格").performClick()
        rule.onNodeWithText("已知点").performClick()
        val points = shown!!.third.result.points
        val size = drawCanvas()
        val alone = LineSketchScreenMapper(lineGraphViewport(points.filter { it.type == "calculated" }, size.width, size.height)!!)
        assertInside(size, points.filter { it.type == "calculated" }.map(alone))
        val hidden = points.filter { it.type == "known" }.map(alone).filter { it.x in 0f..size.width && it.y in 0f..size.height }
        assertTrue(hidden.isNotEmpty())
        hidden.forEach { assertEquals(android.graphics.Color.WHITE, (it + canvasOrigin).let { at -> drawn.getPixel(at.x.toInt(), at.y.toInt()) }) }

        // Profile: R 10000, grades 2% and -1% about K1+000 at 100 m, so ZA is K0+850 at 97 m and
        // at K0+990 the curve lies 140²/20000 = 0.98 m under the grade line.
        val vertical = calc("vertical-layout")
        val rows = verticalGraphRows(vertical.result)
        assertEquals(-0.98, rows.first { it.station == 990.0 }.correction, 1e-9)
        val profileSize = open(Graph, "vertical-layout", vertical)
        val profile = profileScreenMapper(rows, profileSize, 1f, Offset.Zero)
        assertInside(profileSize, rows.map { profile(it.station, it.elevation) })

        // Grid earthwork on a site 30 m north (X) by 10 m east (Y), plan and 3D (ground and design heights).
        // The plan draws north up and east to the right: C, north of A, above it; B, east of A, to its right.
        val grid = calc("grid-earthwork", "A,0,0,10", "B,0,10,10", "C,30,0,11.5", "D,30,10,11.5", "E,15,5,10.75")
        val planSize = open(Graph2D, "grid-earthwork", grid)
        val gridPlan = LineSketchScreenMapper(lineGraphViewport(grid.result.points, planSize.width, planSize.height, padding = 48f)!!)
        val (a, b, c) = listOf("A", "B", "C").map { name -> gridPlan(grid.result.points.first { it.name == name }) }
        assertTrue("$a $b $c", c.y < a.y && b.x > a.x && c.x == a.x && b.y == a.y)
        assertInside(planSize, grid.result.points.map(gridPlan))
        grid.result.points.filter { it.type == "earth:point" }.map { gridPlan(it) + canvasOrigin }
            .forEach { assertEquals("point at $it", ESColors.success.toArgb(), drawn.getPixel(it.x.toInt(), it.y.toInt())) }
        val sceneSize = open(Graph3D, "grid-earthwork", grid)
        val scene = earthworkSceneProjector(grid.result.points, sceneSize, 1f, Offset.Zero, 35f, -30f)
        assertInside(sceneSize, grid.result.points.flatMap { listOf(scene(it, false).screen, scene(it, true).screen) })

        // Contours of six heights, plan (points and contour vertices) and 3D.
        val contour = calc("contour-draw", "A,0,0,10", "B,40,0,14", "C,0,40,12", "D,40,40,17", "E,20,20,13", "F,10,30,11")
        val output = contour.contour!!
        val contourSize = open(Graph2D, "contour-draw", contour)
        val plan = contour2DProjector(output, contourSize, 1f, Offset.Zero)
        assertInside(contourSize, output.drawPoints.map { plan.point(it.x, it.y) } + output.contours.flatMap { it.polyline.map(plan::contour) })
        val contour3DSize = open(Graph3D, "contour-draw", contour)
        val contourScene = contourSceneProjector(output, contour3DSize, 1f, Offset.Zero, 35f, -30f)
        assertInside(contour3DSize, output.drawPoints.map { contourScene.point(it.x, it.y, it.h) })
    }

    @Test
    fun sectionEarthworkShowsTheSelectedSection() {
        val c = calc("section-earthwork", "1,0,10,101,10,99", "2,20,10,102,10,100", "3,40,10,100,10,98")
        rule.setContent { view = LocalView.current; ModuleGraphTab(Graph, "section-earthwork", c, Modifier.size(360.dp, 560.dp)) }
        fun assertShows(label: String) {
            rule.onNodeWithText("$label 横断面").assertIsDisplayed()
            val size = drawCanvas()
            val section = c.result.points.filter { it.group == label && it.type != "earth:section:center" }
            assertInside(size, section.map(earthworkScreenMapper(section, size, 1f, Offset.Zero, ::EarthworkScreenMapper)))
        }
        assertShows("K0+0.000")
        rule.onNodeWithText("K0+20.000").performClick()
        assertShows("K0+20.000")
    }
}
