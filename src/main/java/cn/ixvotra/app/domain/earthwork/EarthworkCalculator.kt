package cn.ixvotra.app.domain.earthwork

import cn.ixvotra.app.domain.curve.CurveCalculator
import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.domain.model.TableSection
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Grid, TIN and cross-section earthwork.
 *  - calcGridEarthwork: square grid over the survey points, corner heights by inverse-distance weighting
 *  - calcDtmEarthwork: Delaunay TIN of the survey points, exact cut/fill split per triangle
 *  - calcSectionEarthwork: road cross-sections with platform, ditches and side slopes, volumes between sections
 *
 * Rows are keyed col0.. as the schema's columns; params are keyed by the schema's field keys. Depths are
 * ground minus design, so positive means cut and negative means fill.
 */
object EarthworkCalculator {

    /** One cross-section point: offset from the centreline (left negative) and its height. */
    data class SectionSample(val offset: Double, val height: Double)

    /** One cross-section at a station, its ground samples in input order. */
    data class SectionInput(val no: String, val station: Double, val samples: List<SectionSample>)

    private data class SurveyPoint(val name: String, val x: Double, val y: Double, val h: Double)

    // ============================================================
    // 1. GRID EARTHWORK (方格网土方)
    // ============================================================

    fun calcGridEarthwork(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        val pts = surveyPoints(data)
        if (pts.size < 3) return error("至少需要3个有效点")
        val a = num(params, "gridSize") ?: 10.0
        if (a <= 0 || !a.isFinite()) return error("请输入有效方格边长")
        val design = designSurface(params, pts) ?: return error("请设置设计面参数")

        val ox = num(params, "originX") ?: pts.minOf { it.x }
        val oy = num(params, "originY") ?: pts.minOf { it.y }
        val rot = Math.toRadians(num(params, "rotation") ?: 0.0)
        val cosR = cos(rot)
        val sinR = sin(rot)
        // Grid axes: u along the rotated X direction, v across it, both measured from the origin.
        val us = pts.map { (it.x - ox) * cosR + (it.y - oy) * sinR }
        val vs = pts.map { -(it.x - ox) * sinR + (it.y - oy) * cosR }
        val i0 = floor(us.min() / a).toInt()
        val j0 = floor(vs.min() / a).toInt()
        // A line of points still gets one row of cells across it.
        val ni = max(1, ceil(us.max() / a).toInt() - i0)
        val nj = max(1, ceil(vs.max() / a).toInt() - j0)

        fun corner(i: Int, j: Int): RawGridCorner {
            val u = (i0 + i) * a
            val v = (j0 + j) * a
            val x = ox + u * cosR - v * sinR
            val y = oy + u * sinR + v * cosR
            return RawGridCorner(x, y, idw(pts, x, y))
        }

        val nodes = (0..ni).map { i -> (0..nj).map { j -> corner(i, j) } }
        val cells = mutableListOf<RawGridCell>()
        for (i in 0 until ni) for (j in 0 until nj) {
            // Corners go round the cell: (i,j), (i+1,j), (i+1,j+1), (i,j+1).
            val cs = listOf(nodes[i][j], nodes[i + 1][j], nodes[i + 1][j + 1], nodes[i][j + 1])
            cells.add(RawGridCell(i + 1, j + 1, cs, cs.sumOf { it.groundHeight } / 4.0))
        }

        var totalCut = 0.0
        var totalFill = 0.0
        val rows = mutableListOf<List<String>>()
        for (cell in cells) {
            val depths = cell.corners.map { it.groundHeight - design(it.x, it.y) }
            val pos = depths.filter { it > 0 }.sum()
            val neg = -depths.filter { it < 0 }.sum()
            // Square-prism method: a²/4·Σh when all corners agree. A cell crossed by the zero line
            // takes a²/4·(Σh⁺)²/Σ|h| as cut and a²/4·(Σh⁻)²/Σ|h| as fill, so cut − fill stays a²/4·Σh.
            val (cut, fill) = if (pos + neg <= 0) 0.0 to 0.0
                else a * a / 4.0 * pos * pos / (pos + neg) to a * a / 4.0 * neg * neg / (pos + neg)
            totalCut += cut
            totalFill += fill
            val avgDesign = cell.corners.sumOf { design(it.x, it.y) } / 4.0
            rows.add(
                listOf(
                    "${cell.gi}-${cell.gj}", fmt(cell.averageGroundHeight), fmt(avgDesign),
                    fmt(cut), fmt(fill), kind(pos > 0, neg > 0),
                ),
            )
        }

        val points = mutableListOf<GraphPoint>()
        nodes.forEachIndexed { i, col ->
            col.forEachIndexed { j, c ->
                points.add(GraphPoint("G${i + 1}-${j + 1}", c.x, c.y, "earth:grid:corner", z = c.groundHeight, designZ = design(c.x, c.y)))
            }
        }
        points.addAll(pts.map { GraphPoint(it.name, it.x, it.y, "earth:point", z = it.h, designZ = design(it.x, it.y)) })

        return TableResult(
            title = "方格网土方计算成果表",
            columns = listOf("方格编号", "平均地面高程(m)", "平均设计高程(m)", "挖方(m³)", "填方(m³)", "类型"),
            rows = rows,
            summary = volumeSummary(totalCut, totalFill) + listOf(
                "方格数" to cells.size.toString(),
                "方格边长" to "${fmt(a)} m",
                "点数" to pts.size.toString(),
            ),
            points = points,
        )
    }

    // ============================================================
    // 2. TIN EARTHWORK (三角网土方)
    // ============================================================

    fun calcDtmEarthwork(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        val pts = surveyPoints(data)
        if (pts.size < 3) return error("至少需要3个有效点")
        val design = designSurface(params, pts) ?: return error("请设置设计面参数")
        val tri = bowyerWatson(pts)
        if (tri.isEmpty()) return error("三角网生成失败，请检查点分布")

        var totalCut = 0.0
        var totalFill = 0.0
        val rows = mutableListOf<List<String>>()
        val points = mutableListOf<GraphPoint>()
        tri.forEachIndexed { idx, t ->
            val p = t.map { pts[it] }
            val d = p.map { it.h - design(it.x, it.y) }
            val area = abs((p[1].x - p[0].x) * (p[2].y - p[0].y) - (p[2].x - p[0].x) * (p[1].y - p[0].y)) / 2.0
            // The depth is linear over the triangle, so its net volume is the mean depth times area.
            val net = d.sum() * area / 3.0
            val cutCount = d.count { it > 0 }
            val fillCount = d.count { it < 0 }
            val (cut, fill) = when {
                fillCount == 0 -> net to 0.0
                cutCount == 0 -> 0.0 to -net
                else -> {
                    // The corner alone on its side of the zero line cuts off a similar triangle:
                    // area·h³/((h−h₂)(h−h₃)) over 3. The rest of the net belongs to the other side.
                    val lone = if (cutCount == 1) d.indexOfFirst { it > 0 } else d.indexOfFirst { it < 0 }
                    val h = d[lone]
                    val others = d.filterIndexed { k, _ -> k != lone }
                    val v = area * h * h * h / (3.0 * (h - others[0]) * (h - others[1]))
                    if (h > 0) v to v - net else net - v to -v
                }
            }
            totalCut += cut
            totalFill += fill
            val type = kind(cutCount > 0, fillCount > 0)
            rows.add(listOf((idx + 1).toString(), fmt(area), fmt(cut), fmt(fill), type))
            p.forEachIndexed { k, c ->
                points.add(GraphPoint("TIN:${idx + 1}:$k", c.x, c.y, "earth:tin:$type", z = c.h, designZ = design(c.x, c.y)))
            }
        }
        points.addAll(pts.map { GraphPoint(it.name, it.x, it.y, "earth:point", z = it.h, designZ = design(it.x, it.y)) })

        return TableResult(
            title = "三角网土方计算成果表",
            columns = listOf("三角编号", "面积(m²)", "挖方(m³)", "填方(m³)", "类型"),
            rows = rows,
            summary = volumeSummary(totalCut, totalFill) + listOf(
                "三角形数" to tri.size.toString(),
                "点数" to pts.size.toString(),
            ),
            points = points,
        )
    }

    /** Delaunay triangulation (Bowyer-Watson) of the survey points in (x, y). */
    private fun bowyerWatson(pts: List<SurveyPoint>): List<List<Int>> {
        val n = pts.size
        val minX = pts.minOf { it.x }
        val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }
        val maxY = pts.maxOf { it.y }
        val span = max(maxX - minX, maxY - minY)
        val midX = (maxX + minX) / 2.0
        val midY = (maxY + minY) / 2.0
        val xs = pts.map { it.x } + listOf(midX, midX - 50 * span, midX + 50 * span)
        val ys = pts.map { it.y } + listOf(midY + 50 * span, midY - 50 * span, midY - 50 * span)
        val result = mutableListOf(Triple(n, n + 1, n + 2))

        for (pi in 0 until n) {
            val badTriangles = mutableListOf<Pair<Int, Triple<Int, Int, Int>>>()
            result.forEachIndexed { ti, t ->
                val cc = circumcircle(xs, ys, t) ?: return@forEachIndexed
                val dx = xs[pi] - cc.first
                val dy = ys[pi] - cc.second
                if (dx * dx + dy * dy < cc.third) badTriangles.add(ti to t)
            }
            // Edges seen once among the bad triangles bound the cavity; their direction is kept.
            val edgeCount = mutableMapOf<Pair<Int, Int>, Int>()
            val edgeDir = mutableMapOf<Pair<Int, Int>, Pair<Int, Int>>()
            for ((_, t) in badTriangles) {
                for ((ea, eb) in listOf(t.first to t.second, t.second to t.third, t.third to t.first)) {
                    val key = min(ea, eb) to max(ea, eb)
                    edgeCount[key] = (edgeCount[key] ?: 0) + 1
                    edgeDir[key] = ea to eb
                }
            }
            // Highest index first, so the remaining indices stay valid while removing.
            for ((ti, _) in badTriangles.sortedWith(TriangleIndexDescendingComparator())) {
                result.removeAt(ti)
            }
            edgeCount.filter { it.value == 1 }.keys.forEach { key ->
                val (ea, eb) = edgeDir.getValue(key)
                result.add(Triple(ea, eb, pi))
            }
        }
        // Triangles touching the super-triangle are dropped.
        return result.filter { it.first < n && it.second < n && it.third < n }
            .map { listOf(it.first, it.second, it.third) }
    }

    private fun circumcircle(xs: List<Double>, ys: List<Double>, t: Triple<Int, Int, Int>): Triple<Double, Double, Double>? {
        val dx1 = xs[t.first] - xs[t.third]; val dy1 = ys[t.first] - ys[t.third]
        val dx2 = xs[t.second] - xs[t.third]; val dy2 = ys[t.second] - ys[t.third]
        val denom = (dx1 * dy2 - dy1 * dx2) * 2.0
        // Collinear corners have no circumcircle.
        if (abs(denom) <= 1e-12) return null
        val a = dx1 * dx1 + dy1 * dy1
        val b = dx2 * dx2 + dy2 * dy2
        val ox = xs[t.third] + (a * dy2 - dy1 * b) / denom
        val oy = ys[t.third] + (b * dx1 - a * dx2) / denom
        val r2 = (ox - xs[t.first]) * (ox - xs[t.first]) + (oy - ys[t.first]) * (oy - ys[t.first])
        return Triple(ox, oy, r2)
    }

    // ============================================================
    // 3. SECTION EARTHWORK (断面法土方)
    // ============================================================

    fun calcSectionEarthwork(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        val interval = num(params, "sectionInterval") ?: 20.0
        // Rows with col1..col5 all blank are skipped, as the input check does. Each row gives a
        // left sample (negative offset) and a right sample; rows sharing a station form one section.
        val inputs = data.filter { row -> (1..5).any { row["col$it"].orEmpty().isNotBlank() } }
            .mapIndexed { i, row ->
                val station = parseStation(row["col1"]) ?: (i * interval)
                val samples = listOfNotNull(
                    sample(row["col2"], row["col3"], -1.0),
                    sample(row["col4"], row["col5"], 1.0),
                )
                SectionInput(row["col0"].orEmpty().ifBlank { (i + 1).toString() }, station, samples)
            }
            .groupBy { it.station }
            .map { (station, group) -> SectionInput(group.first().no, station, mergeSectionPoints(group.flatMap { it.samples })) }
            .filter { it.samples.isNotEmpty() }
            .sortedWith(SectionStationComparator())
        if (inputs.size < 2) return error("至少需要2个有效断面")

        val width = num(params, "sectionWidth") ?: 0.0
        val limit = if (width > 0) width / 2.0 else Double.POSITIVE_INFINITY
        val s0 = inputs.first().station
        val z0 = num(params, "designElevation") ?: interpSectionHeight(inputs.first().samples, 0.0)
        val grade = (num(params, "verticalGrade") ?: 0.0) / 100.0
        val radius = num(params, "verticalRadius") ?: 0.0
        val vcStart = parseStation(params["vcStartStation"])
        val half = (num(params, "platformWidth") ?: 0.0) / 2.0
        val prismoid = params["volumeMethod"].orEmpty().let { it.contains("prism") || it.contains("棱台") }

        // Grade line from the first station; from the vertical-curve start a parabola of the given
        // radius is added (positive radius bends upwards).
        fun designAt(s: Double): Double {
            val vc = if (vcStart != null && radius != 0.0 && s > vcStart) (s - vcStart) * (s - vcStart) / (2 * radius) else 0.0
            return z0 + grade * (s - s0) + vc
        }

        var totalCut = 0.0
        var totalFill = 0.0
        var prev: Triple<Double, Double, Double>? = null
        val rows = mutableListOf<List<String>>()
        val sections = mutableListOf<TableSection>()
        val points = mutableListOf<GraphPoint>()
        for (sec in inputs) {
            val label = CurveCalculator.formatStation(sec.station)
            val zc = designAt(sec.station)
            val ground = sec.samples
            val (design, area) = if (half > 0) {
                val left = designSide(ground, -1.0, zc, half, limit, params)
                val right = designSide(ground, 1.0, zc, half, limit, params)
                val line = left.first.reversed() + right.first
                val (c, f) = calcSectionArea(ground, line)
                line to (c + left.second + right.second to f)
            } else {
                calcLegacySectionArea(ground, zc, limit)
            }
            val (cutA, fillA) = area
            var volumeCells = listOf("-", "-", "-")
            prev?.let { (ps, pc, pf) ->
                val l = sec.station - ps
                val vc = volume(pc, cutA, l, prismoid)
                val vf = volume(pf, fillA, l, prismoid)
                totalCut += vc
                totalFill += vf
                volumeCells = listOf(fmt(l), fmt(vc), fmt(vf))
            }
            prev = Triple(sec.station, cutA, fillA)
            val centre = interpSectionHeight(ground, 0.0)
            rows.add(listOf(sec.no, label, fmt(centre), fmt(zc), fmt(cutA), fmt(fillA)) + volumeCells)

            val dMin = design.first().offset
            val dMax = design.last().offset
            sections.add(
                TableSection(
                    title = "$label 横断面",
                    columns = listOf("偏距(m)", "地面高程(m)", "设计高程(m)", "挖填高(m)"),
                    rows = mergeSectionPoints(ground + design).map { s ->
                        val g = interpSectionHeight(ground, s.offset)
                        val d = if (s.offset in dMin..dMax) interpSectionHeight(design, s.offset) else null
                        listOf(fmt(s.offset), fmt(g), d?.let { fmt(it) } ?: "-", d?.let { fmt(g - it) } ?: "-")
                    },
                ),
            )
            points.add(GraphPoint(label, sec.station, centre, "earth:section:center", z = centre, designZ = zc, group = label))
            points.addAll(sectionGraphPoints(label, ground, design))
        }

        val swelling = num(params, "soilSwelling") ?: 1.0
        val compaction = num(params, "compaction") ?: 1.0
        return TableResult(
            title = "断面法土方计算成果表",
            columns = listOf("序号", "桩号", "中桩地面高程(m)", "设计高程(m)", "挖方面积(m²)", "填方面积(m²)", "间距(m)", "挖方(m³)", "填方(m³)"),
            rows = rows,
            summary = volumeSummary(totalCut, totalFill) + listOf(
                "断面数" to inputs.size.toString(),
                "体积方法" to if (prismoid) "棱台法" else "平均断面法",
                "挖方松方" to "${fmt(totalCut * swelling)} m³",
                "填方压实方" to "${fmt(totalFill * compaction)} m³",
            ),
            points = points,
            sections = sections,
        )
    }

    /**
     * One side of the design template, going outwards from the platform edge: the platform edge, the
     * ditch's outer edge when the edge is in cut, then the side slope (1:m) up to where it meets the
     * ground or the section's half width. Returns those points and the ditch area (width × depth).
     */
    private fun designSide(
        ground: List<SectionSample>,
        sign: Double,
        zc: Double,
        half: Double,
        limit: Double,
        params: Map<String, String>,
    ): Pair<List<SectionSample>, Double> {
        val side = if (sign < 0) "Left" else "Right"
        val cut = interpSectionHeight(ground, sign * half) > zc
        val pts = mutableListOf(SectionSample(sign * half, zc))
        var x0 = half
        var ditch = 0.0
        val ditchWidth = num(params, "ditchWidth") ?: 0.0
        if (cut && ditchWidth > 0) {
            x0 += ditchWidth
            pts.add(SectionSample(sign * x0, zc))
            ditch = ditchWidth * (num(params, "ditchDepth") ?: 0.0)
        }
        val m = num(params, if (cut) "slopeRatioCut$side" else "slopeRatioFill$side") ?: if (cut) 1.0 else 1.5
        // Height change per metre outwards; a ratio of 0 is a vertical face.
        val dz = (if (cut) 1.0 else -1.0) / m
        val catch = catchOffset(ground, sign, x0, zc, dz, limit)
        val zCatch = if (catch == x0) interpSectionHeight(ground, sign * x0) else zc + dz * (catch - x0)
        pts.add(SectionSample(sign * catch, zCatch))
        return pts to ditch
    }

    /** Distance from the centreline where the slope line from (x0, z0) meets the ground. */
    private fun catchOffset(ground: List<SectionSample>, sign: Double, x0: Double, z0: Double, dz: Double, limit: Double): Double {
        var xa = x0
        var ea = z0 - interpSectionHeight(ground, sign * x0)
        if (ea == 0.0) return x0
        for (x in ground.map { it.offset * sign }.filter { it > x0 }.sorted()) {
            val e = z0 + dz * (x - x0) - interpSectionHeight(ground, sign * x)
            if (e == 0.0 || (e > 0) != (ea > 0)) return min(limit, xa + (x - xa) * ea / (ea - e))
            xa = x
            ea = e
        }
        // Beyond the last sample the ground is taken as level.
        return min(limit, xa - ea / dz)
    }

    /** Cut and fill areas between the ground line and the design line, over the design line's extent. */
    private fun calcSectionArea(ground: List<SectionSample>, design: List<SectionSample>): Pair<Double, Double> {
        val g = ground.sortedWith(AreaGroundOffsetComparator())
        val d = design.sortedWith(AreaDesignOffsetComparator())
        val lo = d.first().offset
        val hi = d.last().offset
        // Every break point of either line is a node, so the difference is linear between nodes.
        val xs = (g.map { it.offset }.filter { it > lo && it < hi } + d.map { it.offset }).distinct().sorted()
        var cut = 0.0
        var fill = 0.0
        for (k in 0 until xs.size - 1) {
            val w = xs[k + 1] - xs[k]
            val e0 = interpSectionHeight(g, xs[k]) - interpSectionHeight(d, xs[k])
            val e1 = interpSectionHeight(g, xs[k + 1]) - interpSectionHeight(d, xs[k + 1])
            when {
                e0 >= 0 && e1 >= 0 -> cut += (e0 + e1) / 2 * w
                e0 <= 0 && e1 <= 0 -> fill -= (e0 + e1) / 2 * w
                else -> {
                    // The lines cross inside the interval: a triangle on each side.
                    val xm = w * e0 / (e0 - e1)
                    cut += (max(e0, 0.0) * xm + max(e1, 0.0) * (w - xm)) / 2
                    fill -= (min(e0, 0.0) * xm + min(e1, 0.0) * (w - xm)) / 2
                }
            }
        }
        return cut to fill
    }

    /**
     * Without a platform width the design is a level line at zc across the measured ground (within
     * the section's half width), with no slopes or ditches.
     */
    private fun calcLegacySectionArea(ground: List<SectionSample>, zc: Double, limit: Double): Pair<List<SectionSample>, Pair<Double, Double>> {
        val g = ground.sortedWith(LegacyAreaGroundOffsetComparator())
        val line = listOf(SectionSample(max(g.first().offset, -limit), zc), SectionSample(min(g.last().offset, limit), zc))
        return line to calcSectionArea(g, line)
    }

    /** Linear interpolation along the samples; outside them the nearest end height holds. */
    private fun interpSectionHeight(samples: List<SectionSample>, offset: Double): Double {
        val s = samples.sortedWith(InterpolationOffsetComparator())
        if (offset <= s.first().offset) return s.first().height
        if (offset >= s.last().offset) return s.last().height
        val k = s.indexOfFirst { it.offset > offset }
        val a = s[k - 1]
        val b = s[k]
        return a.height + (b.height - a.height) * (offset - a.offset) / (b.offset - a.offset)
    }

    /** Samples in offset order; of samples sharing an offset the first one given is kept. */
    private fun mergeSectionPoints(samples: List<SectionSample>): List<SectionSample> =
        samples.sortedWith(MergeOffsetComparator()).distinctBy { it.offset }

    private fun sectionGraphPoints(label: String, ground: List<SectionSample>, design: List<SectionSample>): List<GraphPoint> {
        val dMin = design.minOf { it.offset }
        val dMax = design.maxOf { it.offset }
        val g = ground.sortedWith(GraphGroundOffsetComparator()).mapIndexed { k, s ->
            val d = if (s.offset in dMin..dMax) interpSectionHeight(design, s.offset) else null
            GraphPoint("$label:G${k + 1}", s.offset, s.height, "earth:section:ground", z = s.height, designZ = d, group = label)
        }
        val d = design.sortedWith(GraphDesignOffsetComparator()).mapIndexed { k, s ->
            GraphPoint("$label:D${k + 1}", s.offset, s.height, "earth:section:design", z = interpSectionHeight(ground, s.offset), designZ = s.height, group = label)
        }
        return g + d
    }

    private fun volume(a1: Double, a2: Double, l: Double, prismoid: Boolean): Double =
        if (prismoid) l / 3.0 * (a1 + a2 + sqrt(a1 * a2)) else (a1 + a2) / 2.0 * l

    // ============================================================
    // Shared helpers
    // ============================================================

    private fun surveyPoints(data: List<Map<String, String>>): List<SurveyPoint> = data.mapIndexedNotNull { i, row ->
        val x = row["col1"]?.trim()?.toDoubleOrNull()
        val y = row["col2"]?.trim()?.toDoubleOrNull()
        val h = row["col3"]?.trim()?.toDoubleOrNull()
        if (x == null || y == null || h == null || !x.isFinite() || !y.isFinite() || !h.isFinite()) null
        else SurveyPoint(row["col0"].orEmpty().ifBlank { "P${i + 1}" }, x, y, h)
    }

    /**
     * The design surface chosen by designType: a label naming design points (设计点) interpolates
     * designPoints "x,y,h;…"; one naming a slope (坡/斜) is the plane slopeBaseH + X·slopeX% + Y·slopeY%
     * in axes turned by slopeRotation about (slopeStartX, slopeStartY); anything else, e.g. 水平面, is
     * level at designHeight. Null when the chosen surface has no data.
     */
    private fun designSurface(params: Map<String, String>, pts: List<SurveyPoint>): ((Double, Double) -> Double)? {
        val type = params["designType"].orEmpty()
        return when {
            type.contains("点") || type.contains("point") -> {
                val dp = params["designPoints"].orEmpty().split(";").mapNotNull { item ->
                    val v = item.split(",").mapNotNull { it.trim().toDoubleOrNull() }
                    if (v.size == 3) SurveyPoint("", v[0], v[1], v[2]) else null
                }
                if (dp.isEmpty()) null else { x, y -> idw(dp, x, y) }
            }
            type.contains("坡") || type.contains("斜") || type.contains("slope") -> {
                val sx = num(params, "slopeStartX") ?: pts.minOf { it.x }
                val sy = num(params, "slopeStartY") ?: pts.minOf { it.y }
                val base = num(params, "slopeBaseH") ?: return null
                val gx = (num(params, "slopeX") ?: 0.0) / 100.0
                val gy = (num(params, "slopeY") ?: 0.0) / 100.0
                val r = Math.toRadians(num(params, "slopeRotation") ?: 0.0)
                val c = cos(r)
                val s = sin(r)
                val plane: (Double, Double) -> Double = { x, y -> base + ((x - sx) * c - (y - sy) * s) * gx + ((x - sx) * s + (y - sy) * c) * gy }
                plane
            }
            else -> {
                val h = num(params, "designHeight") ?: return null
                val level: (Double, Double) -> Double = { _, _ -> h }
                level
            }
        }
    }

    /** Inverse-distance-squared interpolation; a point on a source point takes its height. */
    private fun idw(src: List<SurveyPoint>, x: Double, y: Double): Double {
        var sw = 0.0
        var sh = 0.0
        for (p in src) {
            val d2 = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y)
            if (d2 < 1e-12) return p.h
            sw += 1.0 / d2
            sh += p.h / d2
        }
        return sh / sw
    }

    private fun sample(offset: String?, height: String?, sign: Double): SectionSample? {
        val o = offset?.trim()?.toDoubleOrNull() ?: return null
        val h = height?.trim()?.toDoubleOrNull() ?: return null
        // Offsets are entered as distances; the column decides the side, whatever sign is typed.
        // Adding 0.0 turns a left -0.0 into 0.0, so a centre sample sorts and merges as one offset.
        return SectionSample(sign * abs(o) + 0.0, h)
    }

    // "K1+234.5" → 1234.5; a plain number passes through.
    private fun parseStation(raw: String?): Double? =
        raw?.trim()?.uppercase()?.removePrefix("K")?.replace("+", "")?.toDoubleOrNull()

    private fun num(params: Map<String, String>, key: String): Double? = params[key]?.trim()?.toDoubleOrNull()

    private fun kind(cut: Boolean, fill: Boolean) = when {
        cut && fill -> "混合"
        fill -> "填方"
        else -> "挖方"
    }

    private fun volumeSummary(cut: Double, fill: Double) = listOf(
        "总挖方" to "${fmt(cut)} m³",
        "总填方" to "${fmt(fill)} m³",
        "净方量" to "${if (cut > fill) "挖" else "填"} ${fmt(abs(fill - cut))} m³",
    )

    /**
     * String.format uses the default locale, so the decimal separator follows device settings.
     */
    private fun fmt(v: Double): String = "%.2f".format(v)

    private fun error(message: String) = TableResult("计算错误", listOf("错误"), listOf(listOf(message)))
}
