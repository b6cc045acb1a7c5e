/*
 * Draws survey calculation results as interactive graph tabs. moduleGraphTabs decides which tabs a
 * module gets, and ModuleGraphTab keeps each tab's toggles, zoom, pan, rotation and hidden point
 * types. It then hands the result to one drawer, chosen by tab and module key. Each drawer fits
 * its coordinates to the canvas through a projection helper (a uniform plan fit, a per-axis
 * profile fit or a rotated 3D scene) and paints with the shared grid, polyline, polygon and label
 * helpers. The ModuleHostCallbacks extensions take loosely typed arguments, drop nulls and wrong
 * element types, and pass the rest to the private composables and drawing code.
 */
package cn.ixvotra.app.ui.module

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.ixvotra.app.domain.contour.ContourCalculator
import cn.ixvotra.app.domain.curve.CurveCalculator.PointType
import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESEmptyState
import cn.ixvotra.app.ui.design.ESSpacing

/** Test tag of the canvas a graph tab draws on. */
internal const val GraphCanvasTag = "module-graph-canvas"

/**
 * Points of these modules are stakes, joined per group and type into a centre line and side lines
 * with cross lines. "vertical-layout" is also in profileGraphKeys, and ModuleGraphTab tests the
 * profile set before the generic plan, so that module is drawn as a profile, not from these
 * segments.
 */
private val curveGraphKeys = setOf(
    "line-layout", "circle-layout", "vertical-layout", "virtual-focus", "three-point", "s-curve",
    "egg-curve", "compound", "comprehensive", "combo", "ramp", "jd-full",
)
/**
 * Traverse points are joined in list order, so the result has to list them along the traverse.
 */
private val traverseGraphKeys = setOf("closed-traverse", "link-traverse", "branch-traverse", "free-traverse")
/**
 * Modules whose points form a plan; the traverse keys are added so they also get the single Graph
 * tab.
 */
private val pointGraphKeys = setOf(
    "coord-forward", "coord-reverse", "zone-convert", "coord-transform", "forward-intersection",
    "side-intersection", "resection", "dist-resection", "angle-dist-resection", "area-calc", "map-sheet",
    "detail-survey",
) + traverseGraphKeys

/** Level points carry x = distance along the line and y = height, so they are drawn as a profile. */
private val profileGraphKeys = setOf("vertical-layout", "closed-level", "link-level", "branch-level")

/**
 * Graph tabs of a module whose results have points: one plan, profile or section graph, or a 2D and
 * a 3D view for the contour and earthwork modules; none for the others (gauss, point cloud, DWG).
 */
internal fun moduleGraphTabs(moduleKey: String): List<ModuleWorkTab> = when (moduleKey) {
    in curveGraphKeys, in pointGraphKeys, in profileGraphKeys, "section-earthwork" -> listOf(ModuleWorkTab.Graph)
    "contour-draw", "contour-earthwork", "grid-earthwork", "dtm-earthwork" -> listOf(ModuleWorkTab.Graph2D, ModuleWorkTab.Graph3D)
    else -> emptyList()
}

/** The view toggles of a graph and whether each starts on. */
private fun graphToggles(tab: ModuleWorkTab, moduleKey: String): List<Pair<String, Boolean>> = when {
    // The order of each list is a contract: ModuleGraphTab passes the toggles to the drawers by
    // index, so here t[0]..t[3] become the contour 3D view's contours, triangles, points and
    // labels. Reordering an entry here without the call site changes which layer a chip controls.
    tab == ModuleWorkTab.Graph3D && moduleKey == "contour-draw" -> listOf("等高线" to true, "三角网" to true, "离散点" to true, "点名" to false)
    // Read as t[0]..t[3] for EarthworkGraph3D's ground, design surface, survey points and labels,
    // which is also the order of that drawer's flags.
    tab == ModuleWorkTab.Graph3D -> listOf("地面" to true, "设计面" to true, "测点" to true, "点名" to false)
    // Five entries, t[0]..t[4], for ContourGraph2D's contours, triangles, points, labels and
    // index-contour heights; triangles start off in the plan but on in 3D.
    tab == ModuleWorkTab.Graph2D && moduleKey == "contour-draw" ->
        listOf("等高线" to true, "三角网" to false, "离散点" to true, "点名" to true, "高程注记" to true)
    // Eight entries, t[0]..t[7], for EarthworkGraph2D: grid, outlines, cut/fill shading, points,
    // names, ground heights, design heights and depths.
    tab == ModuleWorkTab.Graph2D -> listOf(
        "网格" to true, "轮廓" to true, "挖填着色" to true, "测点" to true,
        "点名" to false, "地面高程" to false, "设计高程" to false, "挖填高" to false,
    )
    // Section earthwork's single tab: t[0] grid, t[1] height labels, t[2] centre line.
    moduleKey == "section-earthwork" -> listOf("网格" to true, "高程" to false, "中线" to true)
    // Only vertical-layout gets a third toggle for the grade line; the level keys fall to the next
    // branch with two entries, which is why the profile call reads t[2] through getOrElse.
    moduleKey == "vertical-layout" -> listOf("网格" to true, "点名" to true, "切线" to true)
    // Profile modules without a grade line get only a grid and a name toggle; every other plan
    // falls to the five-entry default read as t[0]..t[4].
    moduleKey in profileGraphKeys -> listOf("网格" to true, "点名" to true)
    else -> listOf("网格" to true, "连线" to true, "辅助线" to true, "点" to true, "点名" to true)
}

private val GroundColor = ESColors.earthwork
private val DesignColor = ESColors.primary
/**
 * Plain contours and the heavier index contours differ only by colour here; width is chosen at
 * draw time.
 */
private val ContourColor = Color(0xFFC08A5B)
private val IndexContourColor = Color(0xFF8B5E34)
/**
 * Light tint for the screen-fixed background grid drawn by drawGraphGrid.
 */
private val GridColor = Color(0xFFEDF2F7)
/**
 * Dash pattern in pixels, 12 drawn then 8 skipped, shared by dashed segments, the grade line and
 * the section centre line.
 */
private val GraphDashes = PathEffect.dashPathEffect(floatArrayOf(12f, 8f))

/**
 * The Graph, Graph2D or Graph3D tab of [moduleKey] for [calculation]: view toggles, the graph (one
 * finger pans a plan and turns a 3D view; two fingers zoom, pan and twist) and its legend, whose
 * entries hide their layer where the graph has layers.
 */
@Composable
internal fun ModuleGraphTab(tab: ModuleWorkTab, moduleKey: String, calculation: ModuleCalculation, modifier: Modifier = Modifier) {
    // Both are read once per composition; contour is only used by the contour views and by the
    // empty check for "contour-draw".
    val result = calculation.result
    val contour = calculation.contour
    // Specs are recomputed each composition but only their start values seed the remembered toggle
    // list.
    val toggleSpecs = graphToggles(tab, moduleKey)
    // remember is keyed on tab and module, so switching either rebuilds the toggles from their
    // start values and resets zoom, pan, rotation and hidden layers below too. A SnapshotStateList
    // makes a chip flip recompose the graph.
    val toggles = remember(tab, moduleKey) { toggleSpecs.map { it.second }.toMutableStateList() }
    var zoom by remember(tab, moduleKey) { mutableFloatStateOf(1f) }
    var panOffset by remember(tab, moduleKey) { mutableStateOf(Offset.Zero) }
    // Starting tilt and turn of the 3D view, in degrees.
    var rotationX by remember(tab, moduleKey) { mutableFloatStateOf(35f) }
    var rotationY by remember(tab, moduleKey) { mutableFloatStateOf(-30f) }
    // Point types whose legend entry was tapped off; only the generic plan and the earthwork plan
    // read it.
    var hiddenLayers by remember(tab, moduleKey) { mutableStateOf(emptySet<String>()) }
    val is3D = tab == ModuleWorkTab.Graph3D
    // pointerInput uses the same keys, so the gesture handler restarts, and sees the new is3D,
    // whenever the tab or module changes.
    val graphModifier = Modifier.fillMaxSize().clipToBounds().pointerInput(tab, moduleKey) {
        // Zoom is multiplied by each gesture step and kept within 0.2..20; for example zoom 15
        // with a pinch step of 2 gives 30, which is held at 20.
        detectTransformGestures { _, dragged, zoomChange, twist ->
            zoom = (zoom * zoomChange).coerceIn(0.2f, 20f)
            // A single finger gives no zoom change and no twist.
            if (is3D && zoomChange == 1f && twist == 0f) {
                // A one-finger drag turns the 3D scene by 0.4° per pixel, so a 100 px drag across
                // adds 40° of turn. Tilt is clamped to ±90°, while turn has no bound.
                rotationY += dragged.x * 0.4f
                rotationX = (rotationX + dragged.y * 0.4f).coerceIn(-90f, 90f)
            } else {
                // Pan accumulates each step's finger movement in pixels; in 3D a multi-finger
                // twist also turns the scene.
                panOffset += dragged
                if (is3D) rotationY += twist
            }
        }
    }
    // A calculation error wins over the emptiness checks. "contour-draw" needs a contour output,
    // while every other module needs at least one point. Either gap shows the empty state and
    // returns before any canvas is composed.
    val message = calculation.errorMessage ?: when {
        moduleKey == "contour-draw" && contour == null -> "暂无等高线，请先计算"
        moduleKey != "contour-draw" && result.points.isEmpty() -> "暂无可绘制的点，请先计算"
        else -> null
    }
    if (message != null) {
        ESEmptyState(title = "暂无图形", description = message, modifier = modifier.padding(ESSpacing.page))
        return
    }
    // Contour, 3D, section and profile graphs get fixed colour keys with no click action. The
    // remaining plans (generic and earthwork 2D) get one entry per distinct point type, in
    // first-seen order, and each entry can be tapped to hide that type.
    val legend = when {
        moduleKey == "contour-draw" -> listOf(GraphLegendItem("首曲线", ContourColor), GraphLegendItem("计曲线", IndexContourColor)) +
            if (is3D) emptyList() else listOf(GraphLegendItem("离散点", ESColors.primary))
        is3D -> listOf(GraphLegendItem("地面", GroundColor), GraphLegendItem("设计面", DesignColor))
        moduleKey == "section-earthwork" -> listOf(GraphLegendItem("地面线", GroundColor), GraphLegendItem("设计线", DesignColor))
        moduleKey in profileGraphKeys -> listOf(GraphLegendItem("高程线", DesignColor)) +
            if (moduleKey == "vertical-layout") listOf(GraphLegendItem("切线", ESColors.textTertiary)) else emptyList()
        else -> result.points.map { it.type }.distinct().map { type ->
            GraphLegendItem(graphLayerLabel(type), graphLayerColor(type), type !in hiddenLayers) {
                // A new set is assigned rather than changed in place, so the state notices;
                // tapping the same entry twice restores the type.
                hiddenLayers = if (type in hiddenLayers) hiddenLayers - type else hiddenLayers + type
            }
        }
    }
    // Short alias for the toggle list, which the branches below read by position.
    val t = toggles
    // Toggle chips on top, the graph taking all remaining height, the legend at the foot.
    Column(modifier.fillMaxSize()) {
        GraphToggleRow(toggleSpecs.map { it.first }, toggles)
        Box(Modifier.weight(1f).fillMaxWidth().background(ESColors.surface)) {
            // Branches are tried in order. A present contour output takes the contour drawers
            // before the earthwork ones; Graph2D takes the earthwork plan before any module test;
            // the profile set is tested before the generic plan.
            when {
                // The pan travels as Offset.packedValue, a Long, and is rebuilt with Offset(Long)
                // on the receiving side. The built object is invoked at once with the current
                // composer.
                is3D && contour != null -> ContourGraph3DContent(
                    contour, graphModifier, zoom, panOffset.packedValue, rotationX, rotationY, t[0], t[1], t[2], t[3], 0, 0,
                ).invoke(currentComposer, 0)
                // Used for the 3D tab when there is no contour output; the earthwork scene is
                // fitted from the result's points.
                is3D -> EarthworkGraph3DContent(
                    result, graphModifier, zoom, panOffset.packedValue, rotationX, rotationY, t[0], t[1], t[2], t[3], 0, 0,
                ).invoke(currentComposer, 0)
                // Reached for Graph2D, and for a plain Graph tab, whenever a contour output
                // exists.
                contour != null -> ContourGraph2D(contour, graphModifier, zoom, panOffset, t[0], t[1], t[2], t[3], t[4])
                // The earthwork plan receives the hidden set as well, so legend taps remove point
                // types from it.
                tab == ModuleWorkTab.Graph2D -> EarthworkGraph2DContent(
                    result, graphModifier, zoom, panOffset.packedValue, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], hiddenLayers, 0, 0, 0,
                ).invoke(currentComposer, 0)
                // Section earthwork composes its own section list above the canvas.
                moduleKey == "section-earthwork" -> SectionEarthworkGraph(result, graphModifier, zoom, panOffset, t[0], t[1], t[2])
                // Level modules have only two toggles, so t[2] falls back to false and no grade
                // line is drawn for them.
                moduleKey in profileGraphKeys -> VerticalProfileGraph(result, graphModifier, zoom, panOffset, t[0], t[1], t.getOrElse(2) { false })
                else -> {
                    // Hidden types are removed before segments are built, so a hidden point loses
                    // its lines too, and the fit covers only the visible points.
                    val visible = result.copy(points = result.points.filter { it.type !in hiddenLayers })
                    GenericGraph2DContent(
                        genericGraphSegments(moduleKey, visible.points), visible, zoom, panOffset.packedValue,
                        t[0], t[1], t[2], t[3], t[4], graphModifier, 0, 0,
                    ).invoke(currentComposer, 0)
                }
            }
        }
        // Composed after the graph box, so it stays at the bottom whatever the graph draws.
        GraphLegend(legend)
    }
}

@Composable
private fun GraphToggleRow(labels: List<String>, toggles: SnapshotStateList<Boolean>) {
    // One FilterChip per label; index i ties a label to toggles[i]. Both come from the same spec
    // list, so their sizes match. The row scrolls sideways when the chips overflow.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = ESSpacing.page),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm),
    ) {
        labels.forEachIndexed { i, label ->
            FilterChip(selected = toggles[i], onClick = { toggles[i] = !toggles[i] }, label = { Text(label) })
        }
    }
}

@Composable
private fun GraphLegend(items: List<GraphLegendItem>) {
    // Scrolls sideways like the toggle row; each item is a swatch and its label.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = ESSpacing.page, vertical = ESSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.md),
    ) {
        // The clickable modifier is added only for items with an onClick, so fixed keys do not
        // react to taps; the clip keeps the touch feedback round.
        items.forEach { item ->
            Row(
                modifier = Modifier.clip(CircleShape)
                    .then(if (item.onClick != null) Modifier.clickable(onClick = item.onClick) else Modifier)
                    .padding(horizontal = ESSpacing.xs, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ESSpacing.xs),
            ) {
                // An inactive entry turns its swatch to the stroke colour and its text to
                // tertiary, which is how a hidden layer is shown.
                Box(Modifier.size(10.dp).background(if (item.active) item.color else ESColors.stroke, CircleShape))
                Text(
                    text = item.label,
                    color = if (item.active) ESColors.textPrimary else ESColors.textTertiary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Gives the legend name of a point type. Unknown "earth:tin:" types show with that prefix removed;
 * any other unknown type shows as it stands.
 */
private fun graphLayerLabel(type: String): String = when (type) {
    "main" -> "主点"
    // Curve stake types are matched by the enum's name, the same string the curve points carry in
    // their type.
    PointType.Center.name -> "中桩"
    PointType.LeftEdge.name -> "左边桩"
    PointType.RightEdge.name -> "右边桩"
    "known" -> "已知点"
    "calculated" -> "计算点"
    "start" -> "起点"
    "end" -> "终点"
    "earth:grid:corner" -> "方格网"
    "earth:point" -> "测点"
    "earth:contour" -> "等高线"
    else -> type.removePrefix("earth:tin:")
}

/**
 * The colour must agree with the drawers, which use it for dots and TIN shading. Some types share
 * a colour, for instance the cut TIN and main points. Anything unmatched is drawn in the secondary
 * text colour.
 */
private fun graphLayerColor(type: String): Color = when (type) {
    "main", "start", "earth:tin:挖方" -> ESColors.danger
    PointType.Center.name, "calculated", "earth:tin:填方" -> ESColors.primary
    PointType.LeftEdge.name, "end", "earth:point" -> ESColors.success
    PointType.RightEdge.name, "earth:tin:混合" -> ESColors.warning
    "earth:contour" -> ContourColor
    "known" -> ESColors.textPrimary
    else -> ESColors.textSecondary
}

/**
 * The lines of a plan: curve stakes along the centre line and each side line (per ramp), with a
 * cross line from each centre stake to its side stakes; traverse points in order; area points round
 * the polygon; a start point to the end point after it; and, when one point was calculated, dashed
 * lines from the known points to it.
 */
internal fun genericGraphSegments(moduleKey: String, points: List<GraphPoint>): List<GenericGraphSegment> {
    // Turns an ordered list into segments between neighbours: n points give n−1 segments; one
    // point or none gives none.
    fun path(line: List<GraphPoint>, dashed: Boolean = false) = line.zipWithNext { a, b -> GenericGraphSegment(a, b, dashed = dashed) }
    val centre = PointType.Center.name
    // Area points are closed into a ring, so [A, B, C] gives A–B, B–C, C–A, while a lone point
    // gives a single zero-length segment. Traverse points are simply chained.
    return when (moduleKey) {
        in curveGraphKeys -> {
            // Holds the latest centre or main point while the list is walked in order.
            var lastCentre: GraphPoint? = null
            // Each other stake gets an auxiliary line to the latest centre or main point. For the
            // order C1, L1, R1, C2, L2 this gives C1–L1, C1–R1 and C2–L2. Points before the first
            // centre or main point get no line, and the group is not compared.
            val crossLines = points.mapNotNull { p ->
                if (p.type == centre || p.type == "main") { lastCentre = p; null }
                else lastCentre?.let { GenericGraphSegment(it, p, auxiliary = true) }
            }
            // Groups by (group, type), with main points counted as centre stakes so they sit in
            // the centre line in list order. Each group becomes one path, solid for the centre
            // line and dashed for every other type.
            points.groupBy { it.group to if (it.type == "main") centre else it.type }
                .flatMap { (line, stakes) -> path(stakes, dashed = line.second != centre) } + crossLines
        }
        "area-calc" -> path(points + points.take(1))
        in traverseGraphKeys -> path(points)
        else -> {
            // Used to decide whether the known points get sight lines: exactly one calculated
            // point does, and two or more give none.
            val calculated = points.filter { it.type == "calculated" }
            // A solid segment is made only where a start point is directly followed by an end
            // point in the list. With known K1, K2 and one calculated P, dashed auxiliary lines
            // K1–P and K2–P are added.
            points.zipWithNext().filter { (a, b) -> a.type == "start" && b.type == "end" }.map { (a, b) -> GenericGraphSegment(a, b) } +
                if (calculated.size == 1) points.filter { it.type == "known" }.map { GenericGraphSegment(it, calculated[0], auxiliary = true, dashed = true) }
                else emptyList()
        }
    }
}

// ---- helpers the split-out graph files call ----

/** Position of a section point (or any x-across, y-up point): x across from [originX], y up from the content's foot. */
internal fun toScreen(originX: Float, minX: Double, scale: Float, originY: Float, contentHeight: Float, minY: Double, point: GraphPoint): Offset =
    Offset(originX + ((point.x - minX) * scale).toFloat(), originY + contentHeight - ((point.y - minY) * scale).toFloat())

/**
 * Delegates to the viewport, so every line graph shares one fit per draw.
 */
internal fun lineGraphToScreen(viewport: LineGraphViewport, point: GraphPoint): Offset = viewport.project(point)

/**
 * Writing the state recomposes the section chips and the canvas with the chosen section.
 */
internal fun selectGraphIndex(selectedIndex: MutableState<Int>, index: Int) {
    selectedIndex.value = index
}

// ---- projections (the graphs draw with these; internal so they can be checked) ----

/**
 * Fits [points] into [size] with one scale (x across, y up), zoomed about the centre and panned, and
 * binds the layout in a mapper made by [mapper] (an EarthworkScreenMapper).
 */
internal fun earthworkScreenMapper(
    points: List<GraphPoint>,
    size: Size,
    zoom: Float,
    panOffset: Offset,
    mapper: (Float, Double, Float, Float, Float, Double) -> (GraphPoint) -> Offset,
    padding: Float = 48f,
): (GraphPoint) -> Offset {
    // Fits all points with one scale. Example: on a 400×300 canvas with padding 48, x spans 0..100
    // and y spans 0..50, so scale = min(304/100, 204/50) = 3.04. Content is 304×152, originX = 48
    // and originY = 74, and toScreen puts (100, 50) at (352, 74).
    val minX = points.minOf { it.x }
    val minY = points.minOf { it.y }
    // A zero span, from one point or points in a line, becomes 1 so the divisions below stay
    // finite.
    val rangeX = (points.maxOf { it.x } - minX).takeIf { it > 0.0 } ?: 1.0
    val rangeY = (points.maxOf { it.y } - minY).takeIf { it > 0.0 } ?: 1.0
    // The smaller of the two axis scales keeps shapes undistorted. The floor of 0.001 keeps it
    // positive when the canvas is no bigger than the padding, and zoom multiplies after fitting.
    val scale = minOf((size.width - padding * 2) / rangeX, (size.height - padding * 2) / rangeY).toFloat().coerceAtLeast(0.001f) * zoom
    val contentHeight = (rangeY * scale).toFloat()
    // Centres the scaled content in the canvas, then shifts it by the pan in pixels.
    val originX = (size.width - (rangeX * scale).toFloat()) / 2f + panOffset.x
    val originY = (size.height - contentHeight) / 2f + panOffset.y
    return mapper(originX, minX, scale, originY, contentHeight, minY)
}

/** The 3D scene of survey coordinates (north, east, height), fitted so it stays inside [size] at zoom 1 whatever the turn. */
internal fun sceneProjector(
    norths: List<Double>,
    easts: List<Double>,
    heights: List<Double>,
    size: Size,
    zoom: Float,
    panOffset: Offset,
    rotationX: Float,
    rotationY: Float,
): ContourSceneProjector {
    // Scene coordinates are measured from these minima, so the scene starts at zero on each axis.
    val minNorth = norths.min()
    val minEast = easts.min()
    val minH = heights.min()
    // The horizontal axes share the larger of the two spans, keeping the plan shape, while heights
    // get their own span. screenScale follows the shorter canvas side; for example a 600×900
    // canvas gives 10 px per scene unit.
    return ContourSceneProjector(
        minNorth = minNorth,
        minEast = minEast,
        minH = minH,
        rangeXY = maxOf(norths.max() - minNorth, easts.max() - minEast).takeIf { it > 0.0 } ?: 1.0,
        rangeH = (heights.max() - minH).takeIf { it > 0.0 } ?: 1.0,
        zoom = zoom,
        panOffset = panOffset,
        rotationX = rotationX,
        rotationY = rotationY,
        canvasCenter = Offset(size.width / 2f, size.height / 2f),
        // At zoom 1 the scene reaches about 29 units from the centre after perspective.
        screenScale = minOf(size.width, size.height) / 60f,
    )
}

/** Earthwork points in the 3D scene (x north, y east) at their ground height, or their design height when asked. */
internal fun earthworkSceneProjector(
    points: List<GraphPoint>,
    size: Size,
    zoom: Float,
    panOffset: Offset,
    rotationX: Float,
    rotationY: Float,
): (GraphPoint, Boolean) -> EarthworkProjectedPoint {
    // Ground and design heights are pooled so both surfaces fit in one scene; with no heights at
    // all, a single 0.0 stands in so min and max have a value.
    val heights = points.flatMap { listOfNotNull(it.z, it.designZ) }.ifEmpty { listOf(0.0) }
    // Points are passed as x north and y east, the same order the contour scene uses.
    val scene = sceneProjector(points.map { it.x }, points.map { it.y }, heights, size, zoom, panOffset, rotationX, rotationY)
    return { p, design ->
        val projected = scene.projectedPoint(p.x, p.y, (if (design) p.designZ else null) ?: p.z ?: 0.0)
        // The depth is kept with the screen point so callers can sort far to near.
        EarthworkProjectedPoint(p, projected.screen, projected.depth)
    }
}

/**
 * Draw points carry x north, y east and h height, fed straight into the shared scene fit.
 */
internal fun contourSceneProjector(
    output: ContourCalculator.ContourOutput,
    size: Size,
    zoom: Float,
    panOffset: Offset,
    rotationX: Float,
    rotationY: Float,
): ContourSceneProjector = output.drawPoints.let { pts ->
    sceneProjector(pts.map { it.x }, pts.map { it.y }, pts.map { it.h }, size, zoom, panOffset, rotationX, rotationY)
}

/** The contour plan (east across, north up) fitted into [size] inside [pad], centred. */
internal fun contour2DProjector(output: ContourCalculator.ContourOutput, size: Size, zoom: Float, panOffset: Offset, pad: Float = 40f): Contour2DProjector {
    // Example: on a 500×400 canvas with pad 40, usable size is 420×320. With an east span of 200
    // and a north span of 100, baseScale = min(2.1, 3.2) = 2.1, baseOffX = 0 and baseOffY = (320 −
    // 210) / 2 = 55.
    val minNorth = output.drawPoints.minOf { it.x }
    val minEast = output.drawPoints.minOf { it.y }
    // Zero spans become 1 to keep the divisions finite.
    val rangeNorth = (output.drawPoints.maxOf { it.x } - minNorth).takeIf { it > 0.0 } ?: 1.0
    val rangeEast = (output.drawPoints.maxOf { it.y } - minEast).takeIf { it > 0.0 } ?: 1.0
    val usableW = size.width - pad * 2
    val usableH = size.height - pad * 2
    // East runs across and north runs up, so width divides the east span and height divides the
    // north span.
    val baseScale = minOf(usableW / rangeEast, usableH / rangeNorth).toFloat()
    return Contour2DProjector(
        minEast = minEast,
        minNorth = minNorth,
        canvasWidth = size.width,
        canvasHeight = size.height,
        pad = pad,
        baseScale = baseScale,
        baseOffX = (usableW - (rangeEast * baseScale).toFloat()) / 2f,
        baseOffY = (usableH - (rangeNorth * baseScale).toFloat()) / 2f,
        userScale = zoom,
        panOffset = panOffset,
    )
}

/** Stations across and heights up, each axis fitted on its own, zoomed about the centre and panned. */
internal fun profileScreenMapper(rows: List<VerticalGraphRow>, size: Size, zoom: Float, panOffset: Offset, padding: Float = 56f): (Double, Double) -> Offset {
    // Each axis is fitted on its own, so a long line with little relief still fills the height.
    // Example: stations 0..200, heights 10..20 and a 600×400 canvas with padding 56 give sx =
    // 488/200 = 2.44 and sy = 288/10 = 28.8.
    val minS = rows.minOf { it.station }
    val maxS = rows.maxOf { it.station }
    // Grade heights count too, so the dashed grade line also stays inside the fit.
    val heights = rows.flatMap { listOf(it.elevation, it.tangentElevation) }
    val minH = heights.min()
    val maxH = heights.max()
    val sx = (size.width - padding * 2) / ((maxS - minS).takeIf { it > 0.0 } ?: 1.0) * zoom
    val sy = (size.height - padding * 2) / ((maxH - minH).takeIf { it > 0.0 } ?: 1.0) * zoom
    // The middle station and middle height land on the canvas centre, moved by the pan; zoom
    // therefore scales about the centre.
    val cx = size.width / 2f + panOffset.x
    val cy = size.height / 2f + panOffset.y
    // Continuing the example, station 200 at height 20 maps to (300 + 100·2.44, 200 − 5·28.8) =
    // (544, 56); screen y falls as height rises.
    return { s, h -> Offset(cx + ((s - (minS + maxS) / 2) * sx).toFloat(), cy - ((h - (minH + maxH) / 2) * sy).toFloat()) }
}

/**
 * The profile rows: the points off the side lines by station, each with the grade line's height
 * under it when the summary gives the grade line's start, change and end points (vertical-layout).
 */
internal fun verticalGraphRows(result: TableResult): List<VerticalGraphRow> {
    // Summary pairs become a map; a repeated key keeps its last value.
    val summary = result.summary.toMap()
    // Each of the three named grade points needs a station that profileStation can parse and a
    // numeric height, otherwise it is dropped.
    val grade = listOf("起点", "变坡点", "终点").mapNotNull { name ->
        val station = summary["${name}桩号"]?.let(::profileStation) ?: return@mapNotNull null
        summary["${name}高程"]?.toDoubleOrNull()?.let { station to it }
    }
    // Side stakes are left out and the rest sorted by station (x), so the profile polyline runs
    // left to right.
    return result.points.filter { it.type != PointType.LeftEdge.name && it.type != PointType.RightEdge.name }
        .sortedWith(GraphPointXComparator())
        .map { p ->
            val tangent = if (grade.size == 3) gradeHeight(grade, p.x) else p.y
            // correction = elevation − grade height. Without all three grade points the tangent
            // equals the elevation, so the correction is 0 and no tick is drawn for that row.
            VerticalGraphRow(p.name, p.x, p.y, tangent, p.y - tangent)
        }
}

/** Height of the grade line (straight from start to change point, then to the end) at [station]. */
private fun gradeHeight(grade: List<Pair<Double, Double>>, station: Double): Double {
    // Example with grade points (0, 10), (100, 12) and (200, 8): station 150 lies past the change
    // point, so the second leg gives 12 + (8 − 12)·50/100 = 10. Stations outside the grade range
    // are extended along the nearer leg.
    val (a, b) = if (station <= grade[1].first) grade[0] to grade[1] else grade[1] to grade[2]
    // Equal stations on a leg return the first height instead of dividing by zero.
    return if (b.first == a.first) a.second else a.second + (b.second - a.second) * (station - a.first) / (b.first - a.first)
}

/** "K1+234.500" → 1234.5. */
private fun profileStation(text: String): Double? {
    // "K0+50" gives 50. Text with no '+' or with two '+' signs does not split into two parts and
    // yields null.
    val parts = text.removePrefix("K").split('+')
    if (parts.size != 2) return null
    // A non-numeric kilometre or metre part also yields null, which drops that grade point.
    val km = parts[0].toDoubleOrNull() ?: return null
    return parts[1].toDoubleOrNull()?.let { km * 1000.0 + it }
}

/** Grid cells (corners G{i}-{j}) and TIN triangles (three corners in a row), as corner lists. */
private fun earthworkFaces(points: List<GraphPoint>): List<List<GraphPoint>> {
    // Corners are indexed by name; of two corners with the same name the later one is kept.
    val corners = points.filter { it.type == "earth:grid:corner" }.associateBy { it.name }
    // A cell is built only from its lowest corner: G0-0 forms a cell when G1-0, G1-1 and G0-1 all
    // exist. Corners on the last row or column miss a neighbour and start no cell, so each cell
    // appears once.
    val cells = corners.values.mapNotNull { c ->
        val (i, j) = c.name.removePrefix("G").split("-").map { it.toInt() }
        // Corners go round the cell (i,j), (i+1,j), (i+1,j+1), (i,j+1), so the polygon does not
        // cross itself.
        listOf("G$i-$j", "G${i + 1}-$j", "G${i + 1}-${j + 1}", "G$i-${j + 1}").map { corners[it] ?: return@mapNotNull null }
    }
    // TIN points are cut into triangles in list order; with 7 TIN points, 6 form two triangles and
    // the leftover one is dropped.
    return cells + points.filter { it.type.startsWith("earth:tin:") }.chunked(3).filter { it.size == 3 }
}

/** Cut red, fill blue, by the TIN's type or the cell's mean depth (ground minus design). */
private fun faceColor(face: List<GraphPoint>): Color {
    // TIN faces take their colour from their cut, fill or mixed type, matching the legend.
    if (face[0].type.startsWith("earth:tin:")) return graphLayerColor(face[0].type)
    // The sign of the sum matches the sign of the mean. A corner without a design height counts
    // its ground as design, adding 0; for example four corners at ground 10 and design 9 sum to
    // +4, giving cut.
    val depth = face.sumOf { (it.z ?: 0.0) - (it.designZ ?: it.z ?: 0.0) }
    return when {
        depth > 0 -> ESColors.danger
        depth < 0 -> ESColors.primary
        else -> ESColors.textTertiary
    }
}

/** Contour-earthwork source lines: points CONT:{line}:{vertex}:{height} grouped by line. */
private fun earthworkContours(points: List<GraphPoint>): Collection<List<GraphPoint>> =
    points.filter { it.type == "earth:contour" }.groupBy { it.name.split(':').getOrElse(1) { "" } }.values

// ---- drawing ----

private fun DrawScope.drawGraphGrid(step: Float = 80f) {
    // Lines start one step in from the edge and stop before it; a 250 px wide canvas gets lines at
    // 80, 160 and 240. The grid is fixed to the screen and does not follow pan or zoom.
    var x = step
    while (x < size.width) {
        drawLine(GridColor, Offset(x, 0f), Offset(x, size.height), 1f)
        x += step
    }
    var y = step
    while (y < size.height) {
        drawLine(GridColor, Offset(0f, y), Offset(size.width, y), 1f)
        y += step
    }
}

/**
 * Each neighbouring pair is drawn as its own line, so fewer than two points draw nothing; dashes
 * restart on every segment.
 */
private fun DrawScope.drawGraphPolyline(points: List<Offset>, color: Color, width: Float, dashed: Boolean = false) {
    points.zipWithNext { a, b -> drawLine(color, a, b, width, pathEffect = if (dashed) GraphDashes else null) }
}

private fun DrawScope.drawGraphPolygon(corners: List<Offset>, color: Color, filled: Boolean) {
    // The path closes back to the first corner; an empty corner list gives an empty path.
    val path = Path()
    corners.forEachIndexed { i, c -> if (i == 0) path.moveTo(c.x, c.y) else path.lineTo(c.x, c.y) }
    path.close()
    drawPath(path, color, style = if (filled) Fill else Stroke(1.5f))
}

/** Draws each label above right of its point, leaving out a label that would cover one already drawn. */
private fun DrawScope.drawGraphLabels(labels: List<Pair<String, Offset>>, color: Color = ESColors.textSecondary) {
    // An Android Paint with 26 px text, drawn straight on the native canvas.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 26f
        this.color = color.toArgb()
    }
    val placed = mutableListOf<GraphLabelPlacement>()
    labels.forEach { (text, at) ->
        val baseline = Offset(at.x + 8f, at.y - 8f)
        // Bounds run from the baseline up by the text size and down by 4 px, as wide as the
        // measured text.
        val bounds = RectF(baseline.x, baseline.y - paint.textSize, baseline.x + paint.measureText(text), baseline.y + 4f)
        // The first label placed wins, so input order is priority. Two points 10 px apart
        // vertically have overlapping boxes, so the second label is skipped.
        if (placed.none { RectF.intersects(it.bounds, bounds) }) {
            placed += GraphLabelPlacement(baseline, bounds)
            drawContext.canvas.nativeCanvas.drawText(text, baseline.x, baseline.y, paint)
        }
    }
}

/**
 * Two decimals, e.g. 12.3456 gives "12.35".
 */
private fun height(value: Double) = "%.2f".format(value)

/**
 * Null becomes empty, and non-GraphPoint elements are dropped.
 */
private fun List<*>?.graphPoints(): List<GraphPoint> = orEmpty().filterIsInstance<GraphPoint>()

/** Runs [content] through [composer], as a restart lambda re-runs its composable with the parameters it carries. */
internal fun runComposable(composer: Composer?, changed: Int, content: @Composable () -> Unit): Any? {
    // The composable lambda is cast to a function of (Composer, Int) and called with the given
    // composer and changed bits; the composer must not be null. The result is always Unit.
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer, Int, Unit>).invoke(composer!!, changed)
    return Unit
}

// ---- generic 2D sketch and its drawing ----

/** Re-runs [GenericGraph2D]; the two Ints are the restart's changed and default masks. */
internal fun ModuleHostCallbacks.composeGenericGraph2D(
    segments: List<*>?,
    result: TableResult?,
    zoom: Float,
    panOffset: Long,
    showGrid: Boolean,
    showLines: Boolean,
    showAuxiliary: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    modifier: Modifier?,
    changed: Int,
    default: Int,
    composer: Composer?,
    changedAll: Int,
): Any? = runComposable(composer, changedAll) {
    // A null result composes nothing; a null segment list becomes empty, and a null modifier
    // becomes the plain Modifier.
    if (result != null) {
        GenericGraph2D(
            segments.orEmpty().filterIsInstance<GenericGraphSegment>(), result, zoom, Offset(panOffset),
            showGrid, showLines, showAuxiliary, showPoints, showLabels, modifier ?: Modifier,
        )
    }
}

/** A plan of [result]'s points (x north up, y east across) with [segments] between them. */
@Composable
private fun GenericGraph2D(
    segments: List<GenericGraphSegment>,
    result: TableResult,
    zoom: Float,
    panOffset: Offset,
    showGrid: Boolean,
    showLines: Boolean,
    showAuxiliary: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    modifier: Modifier = Modifier,
) {
    // The fit inside the drawing uses these same points, so the plan is framed around what the
    // caller passed in.
    val points = result.points
    // A curve's centre line is drawn bolder.
    val stakeSketch = points.any { it.type == "main" || it.type == PointType.Center.name }
    // Solid lines are drawn above the auxiliary ones, which are drawn thinner.
    val lines = segments.filterNot { it.auxiliary }
    val auxiliary = segments.filter { it.auxiliary }
    // These points get an extra ring drawn around their dot.
    val mainPoints = points.filter { it.type == "main" || it.type == "known" || it.type == "start" }
    // Main points are named first, so a stake's label never hides theirs.
    val labelPoints = points.sortedByDescending { it.type == "main" }
    // Colours cross as Color.value bits in a Long and are turned back with Color(toULong()), which
    // keeps the same colour.
    Canvas(modifier.testTag(GraphCanvasTag)) {
        // The drawing object is rebuilt for each draw and invoked with the Canvas's DrawScope.
        GenericGraph2DDrawing(
            points, stakeSketch, lines, zoom, panOffset.packedValue, lines.isNotEmpty(), auxiliary.isNotEmpty(), result,
            showGrid, showLines, showAuxiliary, showPoints, showLabels,
            mainPoints, ESColors.danger.value.toLong(), mainPoints.isNotEmpty(), ESColors.textPrimary.value.toLong(),
            auxiliary, ESColors.textTertiary.value.toLong(), labelPoints,
        ).invoke(this)
    }
}

/**
 * The onDraw of [GenericGraph2D]: the viewport fits [result]'s points; colours come packed as
 * Color values.
 */
internal fun ModuleHostCallbacks.drawGenericGraph2D(
    points: List<*>?,
    stakeSketch: Boolean,
    lines: List<*>?,
    zoom: Float,
    panOffset: Long,
    hasLines: Boolean,
    hasAuxiliary: Boolean,
    result: TableResult?,
    showGrid: Boolean,
    showLines: Boolean,
    showAuxiliary: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    mainPoints: List<*>?,
    mainColor: Long,
    hasMainPoints: Boolean,
    lineColor: Long,
    auxiliary: List<*>?,
    auxiliaryColor: Long,
    labelPoints: List<*>?,
    drawScope: DrawScope?,
): Any? {
    // Without a draw scope there is nothing to paint.
    val scope = drawScope ?: return Unit
    // The viewport fits the result's points to the canvas; when lineGraphViewport gives no
    // viewport, the draw ends blank.
    val viewport = lineGraphViewport(result?.points.orEmpty(), scope.size.width, scope.size.height, zoom, Offset(panOffset)) ?: return Unit
    val screen = LineSketchScreenMapper(viewport)
    with(scope) {
        // Paint order sets stacking: grid, auxiliary lines, lines, dots, main-point rings, then
        // labels on top.
        if (showGrid) drawGraphGrid()
        if (showAuxiliary && hasAuxiliary) {
            auxiliary.orEmpty().filterIsInstance<GenericGraphSegment>().forEach {
                drawGraphPolyline(listOf(screen(it.from), screen(it.to)), Color(auxiliaryColor.toULong()), 1.5f, it.dashed)
            }
        }
        if (showLines && hasLines) {
            lines.orEmpty().filterIsInstance<GenericGraphSegment>().forEach {
                // Stake sketches use 3 px lines so the curve stands out; other plans use 2 px.
                drawGraphPolyline(listOf(screen(it.from), screen(it.to)), Color(lineColor.toULong()), if (stakeSketch) 3f else 2f, it.dashed)
            }
        }
        if (showPoints) {
            // 5 px dots in their type colour; main points then get a 9 px outline ring.
            points.graphPoints().forEach { drawCircle(graphLayerColor(it.type), 5f, screen(it)) }
            if (hasMainPoints) mainPoints.graphPoints().forEach { drawCircle(Color(mainColor.toULong()), 9f, screen(it), style = Stroke(2f)) }
        }
        // Labels follow labelPoints' order, which gives main points priority in collisions.
        if (showLabels) drawGraphLabels(labelPoints.graphPoints().map { it.name to screen(it) })
    }
    return Unit
}

// ---- earthwork 2D and 3D ----

/** Re-runs [EarthworkGraph2D]; the three Ints are the restart's changed and default masks. */
internal fun ModuleHostCallbacks.composeEarthworkGraph2D(
    result: TableResult?,
    modifier: Modifier?,
    zoom: Float,
    panOffset: Long,
    showGrid: Boolean,
    showOutlines: Boolean,
    shadeCutFill: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    showGroundHeights: Boolean,
    showDesignHeights: Boolean,
    showDepths: Boolean,
    hiddenLayers: Set<*>?,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer?,
    changedAll: Int,
): Any? = runComposable(composer, changedAll) {
    // A null result composes nothing; a null hidden set means nothing is hidden.
    if (result != null) {
        EarthworkGraph2D(
            result, modifier ?: Modifier, zoom, Offset(panOffset), showGrid, showOutlines, shadeCutFill, showPoints,
            showLabels, showGroundHeights, showDesignHeights, showDepths, hiddenLayers.orEmpty(),
        )
    }
}

/** Plan of grid cells, TIN triangles, source contours and survey points, fitted over all of them; [hiddenLayers] are point types left out. */
@Composable
private fun EarthworkGraph2D(
    result: TableResult,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    showGrid: Boolean,
    showOutlines: Boolean,
    shadeCutFill: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    showGroundHeights: Boolean,
    showDesignHeights: Boolean,
    showDepths: Boolean,
    hiddenLayers: Set<*>,
) {
    // Only the layers drawn lose hidden types, since the fit on the next line uses all points, so
    // hiding a type never rescales or moves the plan.
    val layers = result.points.filter { it.type !in hiddenLayers }
    val faces = earthworkFaces(layers)
    Canvas(modifier.testTag(GraphCanvasTag)) {
        // The mapper is built inside the Canvas because the size is known only there; no viewport
        // ends the draw blank.
        val screen = LineSketchScreenMapper(lineGraphViewport(result.points, size.width, size.height, zoom, panOffset, padding = 48f) ?: return@Canvas)
        if (showGrid) drawGraphGrid()
        // Each cell or triangle is first shaded at 22% alpha and then outlined, so outlines stay
        // crisp over the shading.
        faces.forEach { face ->
            val corners = face.map(screen)
            if (shadeCutFill) drawGraphPolygon(corners, faceColor(face).copy(alpha = 0.22f), filled = true)
            if (showOutlines) drawGraphPolygon(corners, ESColors.textTertiary, filled = false)
        }
        // Source contour points are grouped by the second ':'-separated part of their name, so
        // "CONT:2:5:100" joins line "2". A name without ':' falls into the group "". Lines are
        // drawn in list order and have no toggle of their own.
        earthworkContours(layers).forEach { drawGraphPolyline(it.map(screen), ContourColor, 2f) }
        // Only survey points are listed here; grid corners get labels below but no dot.
        val surveyPoints = layers.filter { it.type == "earth:point" }
        if (showPoints) surveyPoints.forEach { drawCircle(graphLayerColor(it.type), 5f, screen(it)) }
        // Text parts are joined by spaces; a point at ground 12.5 and design 11.0 with every label
        // toggle on reads "name 12.50 11.00 1.50". The depth falls back to 0 when ground is
        // missing.
        val labels = (surveyPoints + layers.filter { it.type == "earth:grid:corner" }).mapNotNull { p ->
            val text = listOfNotNull(
                p.name.takeIf { showLabels },
                p.z?.takeIf { showGroundHeights }?.let(::height),
                p.designZ?.takeIf { showDesignHeights }?.let(::height),
                p.designZ?.takeIf { showDepths }?.let { height((p.z ?: it) - it) },
            ).joinToString(" ")
            // A point with no part switched on gets no label, so it cannot block another.
            if (text.isEmpty()) null else text to screen(p)
        }
        // Labels are drawn last, above faces, contours and dots.
        drawGraphLabels(labels)
    }
}

/** Re-runs [EarthworkGraph3D]; the two Ints are the restart's changed and default masks. */
internal fun ModuleHostCallbacks.composeEarthworkGraph3D(
    result: TableResult?,
    modifier: Modifier?,
    zoom: Float,
    panOffset: Long,
    rotationX: Float,
    rotationY: Float,
    showGround: Boolean,
    showDesign: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    changed: Int,
    default: Int,
    composer: Composer?,
    changedAll: Int,
): Any? = runComposable(composer, changedAll) {
    // A null result composes nothing; a null modifier becomes the plain Modifier.
    if (result != null) {
        EarthworkGraph3D(result, modifier ?: Modifier, zoom, Offset(panOffset), rotationX, rotationY, showGround, showDesign, showPoints, showLabels)
    }
}

/** Ground faces shaded by cut and fill (far ones first), the design surface as a wire frame, contours at their height and survey points. */
@Composable
private fun EarthworkGraph3D(
    result: TableResult,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    rotationX: Float,
    rotationY: Float,
    showGround: Boolean,
    showDesign: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
) {
    // Faces come from all points; hidden layers do not apply to the 3D view.
    val faces = earthworkFaces(result.points)
    Canvas(modifier.testTag(GraphCanvasTag)) {
        // The projector is built inside the Canvas because it needs the canvas size.
        val project = earthworkSceneProjector(result.points, size, zoom, panOffset, rotationX, rotationY)
        // The design wire frame is drawn first, so ground faces painted later cover it where they
        // overlap.
        if (showDesign) faces.forEach { face -> drawGraphPolygon(face.map { project(it, true).screen }, DesignColor, filled = false) }
        if (showGround) {
            // Faces are painted in descending summed corner depth, filled at 30% alpha and then
            // outlined in the ground colour, so later faces lie over earlier ones.
            faces.map { face -> face to face.map { project(it, false) } }
                .sortedByDescending { (_, corners) -> corners.sumOf { it.depth.toDouble() } }
                .forEach { (face, corners) ->
                    drawGraphPolygon(corners.map { it.screen }, faceColor(face).copy(alpha = 0.3f), filled = true)
                    drawGraphPolygon(corners.map { it.screen }, GroundColor, filled = false)
                }
            // Contours are placed at each point's ground height (design flag false).
            earthworkContours(result.points).forEach { line -> drawGraphPolyline(line.map { project(it, false).screen }, ContourColor, 2f) }
        }
        // Points are sorted far first so nearer dots are painted over. Labels use the same order,
        // so where labels collide the farther point's label is kept.
        val surveyPoints = result.points.filter { it.type == "earth:point" }.map { project(it, false) }.sortedByDescending { it.depth }
        if (showPoints) surveyPoints.forEach { drawCircle(graphLayerColor(it.point.type), 5f, it.screen) }
        if (showLabels) drawGraphLabels(surveyPoints.map { it.point.name to it.screen })
    }
}

// ---- contours: 2D plan and 3D view ----

@Composable
private fun ContourGraph2D(
    output: ContourCalculator.ContourOutput,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    showContours: Boolean,
    showTriangles: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    showElevations: Boolean,
) {
    // Draw order: triangles, contours and index heights, dots, then names.
    Canvas(modifier.testTag(GraphCanvasTag)) {
        val projector = contour2DProjector(output, size, zoom, panOffset)
        val pts = output.drawPoints
        // Triangles hold indices into drawPoints; the projector takes north (x) and then east (y).
        if (showTriangles) output.triangles.forEach { triangle -> drawGraphPolygon(triangle.map { projector.point(pts[it].x, pts[it].y) }, ESColors.stroke, filled = false) }
        if (showContours) {
            // Index contours are drawn at 3 px and plain ones at 1.5 px.
            output.contours.forEach { line ->
                line.segments.forEach { seg ->
                    drawGraphPolyline(seg.map(projector::contour), if (line.isIndex) IndexContourColor else ContourColor, if (line.isIndex) 3f else 1.5f)
                }
            }
            // Heights go on index contours only, one per non-empty segment at its middle vertex; a
            // five-vertex segment is labelled at index 2.
            if (showElevations) {
                drawGraphLabels(
                    output.contours.filter { it.isIndex }.flatMap { line ->
                        line.segments.filter { it.isNotEmpty() }.map { height(line.elevation) to projector.contour(it[it.size / 2]) }
                    },
                    IndexContourColor,
                )
            }
        }
        // Dots are drawn in drawPoints order; names are then placed first come, first kept.
        if (showPoints) pts.forEach { drawCircle(ESColors.primary, 5f, projector.point(it.x, it.y)) }
        if (showLabels) drawGraphLabels(pts.map { it.name to projector.point(it.x, it.y) })
    }
}

/** Re-runs [ContourGraph3D]; the two Ints are the restart's changed and default masks. */
internal fun ModuleHostCallbacks.composeContourGraph3D(
    output: ContourCalculator.ContourOutput?,
    modifier: Modifier?,
    zoom: Float,
    panOffset: Long,
    rotationX: Float,
    rotationY: Float,
    showContours: Boolean,
    showTriangles: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
    changed: Int,
    default: Int,
    composer: Composer?,
    changedAll: Int,
): Any? = runComposable(composer, changedAll) {
    // A null output composes nothing; a null modifier becomes the plain Modifier.
    if (output != null) {
        ContourGraph3D(output, modifier ?: Modifier, zoom, Offset(panOffset), rotationX, rotationY, showContours, showTriangles, showPoints, showLabels)
    }
}

/** The TIN and the contours at their heights; points far first. */
@Composable
private fun ContourGraph3D(
    output: ContourCalculator.ContourOutput,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    rotationX: Float,
    rotationY: Float,
    showContours: Boolean,
    showTriangles: Boolean,
    showPoints: Boolean,
    showLabels: Boolean,
) {
    Canvas(modifier.testTag(GraphCanvasTag)) {
        // Built per draw from the canvas size, so the same output refits when the canvas changes.
        val scene = contourSceneProjector(output, size, zoom, panOffset, rotationX, rotationY)
        val pts = output.drawPoints
        // Each triangle corner sits at its own height, giving the TIN's relief.
        if (showTriangles) output.triangles.forEach { triangle -> drawGraphPolygon(triangle.map { scene.point(pts[it].x, pts[it].y, pts[it].h) }, ESColors.stroke, filled = false) }
        if (showContours) {
            // Contour vertices come as (east, north) pairs and are swapped into scene.point(north,
            // east, elevation), so every line floats at its own height.
            output.contours.forEach { line ->
                line.segments.forEach { seg ->
                    drawGraphPolyline(
                        seg.map { (east, north) -> scene.point(north, east, line.elevation) },
                        if (line.isIndex) IndexContourColor else ContourColor,
                        if (line.isIndex) 3f else 1.5f,
                    )
                }
            }
        }
        // Sorting far first lets nearer dots cover farther ones.
        val projected = pts.map { it to scene.projectedPoint(it.x, it.y, it.h) }.sortedByDescending { it.second.depth }
        if (showPoints) projected.forEach { drawCircle(ESColors.primary, 5f, it.second.screen) }
        if (showLabels) drawGraphLabels(projected.map { it.first.name to it.second.screen })
    }
}

// ---- profile (vertical-layout, levels) ----

@Composable
private fun VerticalProfileGraph(
    result: TableResult,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    showGrid: Boolean,
    showLabels: Boolean,
    showTangents: Boolean,
) {
    // Rows are rebuilt on each composition and shared by every draw of this canvas.
    val rows = verticalGraphRows(result)
    Canvas(modifier.testTag(GraphCanvasTag)) {
        // The mapper needs the canvas size, so it is made inside the draw block.
        val screen = profileScreenMapper(rows, size, zoom, panOffset)
        if (showGrid) drawGraphGrid()
        if (showTangents) {
            // The grade line is dashed and drawn under the profile.
            drawGraphPolyline(rows.map { screen(it.station, it.tangentElevation) }, ESColors.textTertiary, 1.5f, dashed = true)
            // The correction is the gap between the grade line and the curve.
            rows.filter { it.correction != 0.0 }.forEach {
                // A vertical tick from the grade height to the profile height, drawn only where
                // the correction is non-zero.
                drawLine(ESColors.textTertiary, screen(it.station, it.tangentElevation), screen(it.station, it.elevation), 1f)
            }
        }
        // The profile is drawn over the grade line and ticks, with a dot at each row.
        drawGraphPolyline(rows.map { screen(it.station, it.elevation) }, DesignColor, 3f)
        rows.forEach { drawCircle(DesignColor, 5f, screen(it.station, it.elevation)) }
        // Each label is the row name and its height to two decimals.
        if (showLabels) drawGraphLabels(rows.map { "${it.label} ${height(it.elevation)}" to screen(it.station, it.elevation) })
    }
}

// ---- section earthwork: section list and the selected section ----

@Composable
private fun SectionEarthworkGraph(
    result: TableResult,
    modifier: Modifier,
    zoom: Float,
    panOffset: Offset,
    showGrid: Boolean,
    showHeights: Boolean,
    showCentreLine: Boolean,
) {
    // Rows: no, station, centre ground, design, cut area, fill area, …
    val sections = remember(result) {
        // Row fields 1, 3, 4 and 5 are read as station label, design height, cut area and fill
        // area; field 2 is not used. The list is rebuilt only when the result changes.
        result.rows.mapIndexed { i, row -> SectionEarthworkGraphItem(i, row[1], row[3], row[4], row[5]) }
    }
    // The selection resets to the first section whenever a new result arrives.
    val selectedIndex = remember(result) { mutableStateOf(0) }
    // With no rows, or an index past the end, nothing is composed at all.
    val selected = sections.getOrNull(selectedIndex.value) ?: return
    // Points of the selected section are matched by group equal to its station label; centre-type
    // points are not drawn.
    val section = result.points.filter { it.group == selected.stationLabel && it.type != "earth:section:center" }
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = ESSpacing.page, vertical = ESSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm),
        ) {
            // Items are keyed by section index, so chips keep their identity across
            // recompositions.
            items(
                sections.size,
                IndexedItemKeyMapper({ _, item -> (item as SectionEarthworkGraphItem).index }, sections),
                IndexedItemTypeMapper(sections),
            ) { i ->
                val item = sections[i]
                // The selected chip gets the soft primary background and primary text.
                val isSelected = i == selectedIndex.value
                // Tapping a chip writes its index through SelectGraphIndexAction into
                // selectedIndex.
                Column(
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) ESColors.primarySoft else ESColors.surfaceMuted)
                        .clickable(onClick = SelectGraphIndexAction(i, selectedIndex))
                        .padding(horizontal = ESSpacing.md, vertical = ESSpacing.sm),
                ) {
                    Text(item.stationLabel, color = if (isSelected) ESColors.primary else ESColors.textPrimary, style = MaterialTheme.typography.labelLarge)
                    Text("挖 ${item.cutArea} · 填 ${item.fillArea}", color = ESColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Text(
            text = "${selected.stationLabel} 横断面",
            color = ESColors.textPrimary,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = ESSpacing.page),
        )
        Text(
            text = "设计高程 ${selected.designElevation} m · 挖方面积 ${selected.cutArea} m² · 填方面积 ${selected.fillArea} m²",
            color = ESColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = ESSpacing.page),
        )
        // The canvas takes the remaining height, and the caller's modifier (with its gesture
        // handling) applies to it.
        Canvas(Modifier.weight(1f).then(modifier).testTag(GraphCanvasTag)) {
            // A section with no points leaves the canvas blank rather than fitting an empty list.
            if (section.isEmpty()) return@Canvas
            // One scale for both axes keeps the section's true shape, with offsets across and
            // heights up.
            val screen = earthworkScreenMapper(section, size, zoom, panOffset, ::EarthworkScreenMapper)
            if (showGrid) drawGraphGrid()
            if (showCentreLine) {
                // The copy keeps the first point's height and sets x to 0, so only its screen x,
                // the centre offset, is used for the full-height dashed line.
                val x = screen(section[0].copy(x = 0.0)).x
                drawLine(ESColors.textTertiary, Offset(x, 0f), Offset(x, size.height), 1f, pathEffect = GraphDashes)
            }
            // Both lines are sorted by offset so they run left to right.
            val ground = section.filter { it.type == "earth:section:ground" }.sortedWith(GraphPointXComparator())
            val design = section.filter { it.type == "earth:section:design" }.sortedWith(GraphPointXComparator())
            drawGraphPolyline(ground.map(screen), GroundColor, 3f)
            drawGraphPolyline(design.map(screen), DesignColor, 3f)
            // Ground points are dotted in the ground colour; every other point uses the design
            // colour.
            section.forEach { drawCircle(if (it.type == "earth:section:ground") GroundColor else DesignColor, 4f, screen(it)) }
            // Each point is labelled with its height to two decimals.
            if (showHeights) drawGraphLabels(section.map { height(it.y) to screen(it) })
        }
    }
}
