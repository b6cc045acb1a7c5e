/*
 * Builds contour lines from scattered survey points, and estimates cut and fill volumes from
 * existing contour lines, both through a Delaunay triangulated irregular network. calcContourDraw
 * keeps the finite points, triangulates them and slices each triangle at every contour level by
 * linear interpolation along its edges. It then joins the two-point segments into polylines and
 * optionally smooths them with Chaikin cutting before building the table. calcContourEarthwork
 * goes the other way: it samples points along each source contour at a fixed spacing, triangulates
 * them and compares each triangle's ground heights with a flat or sloped design surface. When
 * validation fails, both entry points return an output whose errorMessage and one-row table take
 * the place of the results.
 */
package cn.ixvotra.app.domain.contour

import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure-Kotlin contour plotting and contour-based earthwork.
 *  - calcContourDraw: Delaunay TIN + linear-interpolation isolines + Chaikin smoothing
 *  - calcContourEarthwork: contour discretization + TIN + cut/fill volume estimation
 */
object ContourCalculator {

    // ============================================================
    // 1. CONTOUR DRAW (等高线绘制)
    // ============================================================

    data class PointInput(val name: String, val x: Double, val y: Double, val h: Double)

    /**
     * Heights use the same units as the interval. minElevation and maxElevation, when given,
     * replace the range rounded out from the data, and a smoothFactor below 2 turns smoothing off.
     */
    data class ContourInput(
        val points: List<PointInput>,
        val contourInterval: Double,
        val indexMultiple: Int = 5,
        val minElevation: Double? = null,
        val maxElevation: Double? = null,
        val smoothFactor: Int = 3,
    )

    /**
     * Holds the pieces of one elevation; each inner list is a polyline whose pairs hold (y, x),
     * following the ordering chosen in calcContourDraw.
     */
    data class ContourLine(
        val elevation: Double,
        val isIndex: Boolean,
        val segments: List<List<Pair<Double, Double>>>,
    ) {
        /**
         * Joins all pieces into one list, so consecutive points from different pieces follow each
         * other with no gap marker.
         */
        val polyline: List<Pair<Double, Double>> = segments.flatten()
    }

    /**
     * triangles holds index triples into drawPoints, which is the filtered point list rather than
     * the raw input list.
     */
    data class ContourOutput(
        val contours: List<ContourLine>,
        val drawPoints: List<PointInput>,
        val triangles: List<List<Int>>,
        val table: TableResult,
        val errorMessage: String? = null,
    )

    /**
     * Points with any non-finite coordinate or height are dropped first, so the three-point
     * minimum and all triangle indices refer to the filtered list.
     */
    fun calcContourDraw(input: ContourInput): ContourOutput {
        val pts = input.points.filter {
            it.x.isFinite() && it.y.isFinite() && it.h.isFinite()
        }
        if (pts.size < 3) return error("至少需要3个有效离散点")
        if (input.contourInterval <= 0 || !input.contourInterval.isFinite()) {
            return error("请输入有效等高距")
        }

        val zList = pts.map { it.h }
        /**
         * Without explicit bounds the range is rounded outward to whole intervals: heights 12.3 to
         * 17.8 with interval 1 give minElev 12 and maxElev 18.
         */
        val minElev = input.minElevation ?: (floor(zList.min() / input.contourInterval) * input.contourInterval)
        val maxElev = input.maxElevation ?: (ceil(zList.max() / input.contourInterval) * input.contourInterval)
        if (maxElev < minElev) return error("最高高程不能小于最低高程")

        val levels = mutableListOf<Double>()
        var e = minElev
        /**
         * The 1e-9 slack keeps the last level when repeated addition drifts just above maxElev, so
         * the example range yields seven levels, 12 through 18. Each level is rounded to six
         * decimals so that later map lookups match.
         */
        while (e <= maxElev + 1e-9) {
            levels.add(round6(e))
            e += input.contourInterval
        }

        /**
         * Triangles come back as index triples into pts. An empty list, for instance when all
         * points coincide, ends the run with an error.
         */
        val tri = bowyerWatson(pts)
        if (tri.isEmpty()) return error("Delaunay三角剖分失败，请检查点分布")

        val xArr = pts.map { it.x }
        val yArr = pts.map { it.y }
        val zArr = pts.map { it.h }

        // Contour segments collected per level.
        val contourSegmentsByLevel = linkedMapOf<Double, MutableList<List<Pair<Double, Double>>>>()
        levels.forEach { contourSegmentsByLevel[it] = mutableListOf() }

        /**
         * The cache is shared by all triangles, so the edge between two neighbours yields one
         * identical point and connectSegments can join their segments by exact key.
         */
        val edgeCache = mutableMapOf<String, Pair<Double, Double>>()

        for (t in tri) {
            val i0 = t[0]; val i1 = t[1]; val i2 = t[2]
            val z0 = zArr[i0]; val z1 = zArr[i1]; val z2 = zArr[i2]
            val tMin = listOf(z0, z1, z2).min()
            val tMax = listOf(z0, z1, z2).max()
            for (elevation in levels) {
                // Levels outside the triangle's height span cannot cross any of its edges and are
                // skipped.
                if (elevation < tMin || elevation > tMax) continue
                val triIntersections = mutableListOf<Pair<Double, Double>>()
                val edges = listOf(
                    HeightEdge(i0, i1, z0, z1),
                    HeightEdge(i1, i2, z1, z2),
                    HeightEdge(i2, i0, z2, z0),
                )
                for ((a, b, za, zb) in edges) {
                    // A positive product means both ends lie strictly on the same side of the
                    // level; zero means an end touches the level, and that still counts.
                    if ((za - elevation) * (zb - elevation) > 0) continue
                    // Flat edges would divide by zero in the interpolation and are dropped; a
                    // level running through such an edge is found on the other two edges instead.
                    if (kotlin.math.abs(za - zb) <= 1e-9) continue
                    // Intersection points are ordered (y, x).
                    val intersection = edgeIntersection(edgeCache, yArr, xArr, a, b, za, zb, elevation)
                    if (intersection !in triIntersections) triIntersections.add(intersection)
                }
                // A level equal to a vertex height is reported by both edges meeting at that
                // vertex; the repeat is kept once, so the segment is not added twice. A single
                // touching point, or none, produces no segment.
                when (triIntersections.size) {
                    // Only an exact pair of distinct points becomes a segment, ordered as the
                    // edges were visited.
                    2 -> contourSegmentsByLevel[elevation]?.add(
                        listOf(triIntersections[0], triIntersections[1]),
                    )
                }
            }
        }

        val contours = mutableListOf<ContourLine>()
        val tableRows = mutableListOf<List<String>>()

        // 计曲线 are identified by their index in contour-interval units.
        val indexMultiple = if (input.indexMultiple > 0) input.indexMultiple else 5
        var regularCount = 0
        var indexCount = 0
        var totalLength = 0.0
        var totalCount = 0
        var highest = Double.NEGATIVE_INFINITY
        var lowest = Double.POSITIVE_INFINITY

        for (elevation in levels) {
            val segs = contourSegmentsByLevel[elevation] ?: emptyList()
            // Levels that cross no triangle, such as range ends reached by no point, add no row
            // and are not counted.
            if (segs.isEmpty()) continue

            // Joining happens before smoothing, so Chaikin works on whole chains rather than on
            // two-point segments, which it would return unchanged.
            var segments = connectSegments(segs)
            if (input.smoothFactor >= 2) {
                segments = segments.map { chaikinSmooth(it, input.smoothFactor) }
            }
            val intervalIndex = kotlin.math.round(elevation / input.contourInterval).toInt()
            // Kotlin's remainder keeps the sign, but an exact multiple still gives 0, so the test
            // also holds for negative elevations.
            val isIndex = intervalIndex % indexMultiple == 0
            if (isIndex) indexCount++ else regularCount++
            val len = segments.sumOf { seg -> length(seg) }
            totalLength += len
            // totalCount counts joined polylines, not raw triangle segments.
            totalCount += segments.size
            highest = max(highest, elevation)
            lowest = min(lowest, elevation)
            val contour = ContourLine(elevation, isIndex, segments)
            contours.add(contour)
            tableRows.add(
                listOf(
                    fmt(elevation),
                    if (isIndex) "计曲线" else "首曲线",
                    segments.size.toString(),
                    fmt(len),
                ),
            )
        }

        /**
         * Every level can be empty when the supplied minimum and maximum elevations lie outside
         * the data range.
         */
        if (contours.isEmpty()) {
            return error("未生成等高线，请检查等高距和高程范围")
        }

        val table = TableResult(
            title = "等高线绘制成果表",
            columns = listOf("高程(m)", "类型", "条数", "长度(m)"),
            rows = tableRows,
            summary = listOf(
                "总条数" to totalCount.toString(),
                "首曲线数" to regularCount.toString(),
                "计曲线数" to indexCount.toString(),
                "最高高程" to fmt(highest),
                "最低高程" to fmt(lowest),
                "总长度" to "${fmt(totalLength)} m",
                "等高距" to "${fmt(input.contourInterval)} m",
                "点数" to pts.size.toString(),
            ),
            points = pts.map { p ->
                GraphPoint(if (p.name.isBlank()) "-" else p.name, p.x, p.y, "draw-point")
            },
        )
        return ContourOutput(contours, pts, tri, table)
    }

    /**
     * Pairs an edge's vertex indices with their heights; its component order lets callers
     * destructure it as (a, b, za, zb).
     */
    private data class HeightEdge(val a: Int, val b: Int, val za: Double, val zb: Double)

    /**
     * Interpolate triangle edge intersection at a fixed contour elevation,
     * cached per edge and 6-decimal elevation key.
     * The returned pair is ordered like the two coordinate lists passed in.
     */
    private fun edgeIntersection(
        cache: MutableMap<String, Pair<Double, Double>>,
        firstArr: List<Double>,
        secondArr: List<Double>,
        ia: Int,
        ib: Int,
        za: Double,
        zb: Double,
        elevation: Double,
    ): Pair<Double, Double> {
        /**
         * Orders the edge by vertex index so that a-to-b and b-to-a give the same key and the same
         * arithmetic. Both neighbouring triangles therefore get bit-identical points.
         */
        val (lo, hi, zlo, zhi) = if (ia <= ib) HeightEdge(ia, ib, za, zb)
            else HeightEdge(ib, ia, zb, za)
        /**
         * The elevation is part of the key in millionths, so one edge caches a separate point for
         * each level.
         */
        val key = "$lo,$hi,${kotlin.math.round(elevation * 1_000_000)}"
        cache[key]?.let { return it }
        /**
         * Fraction along the edge from the lower-index vertex: with zlo 10, zhi 12 and elevation
         * 11, t is 0.5 and the point is the edge midpoint.
         */
        val t = (elevation - zlo) / (zhi - zlo)
        /**
         * Rounding to six decimals keeps the point stable under the thousandth-precision keys used
         * in connectSegments.
         */
        val result = Pair(
            round6(firstArr[lo] + (firstArr[hi] - firstArr[lo]) * t),
            round6(secondArr[lo] + (secondArr[hi] - secondArr[lo]) * t),
        )
        cache[key] = result
        return result
    }

    /** Joins segments sharing endpoints (compared at 1/1000 precision) into polylines. */
    private fun connectSegments(segments: List<List<Pair<Double, Double>>>): List<List<Pair<Double, Double>>> {
        // Endpoints are treated as one only when both coordinates round to the same thousandth, so
        // a chain can break between points that straddle a rounding boundary.
        if (segments.isEmpty()) return emptyList()

        fun key(p: Pair<Double, Double>): Pair<Int, Int> =
            kotlin.math.round(p.first * 1000.0).toInt() to kotlin.math.round(p.second * 1000.0).toInt()

        // Union-find root lookup with path halving.
        fun find(parent: IntArray, start: Int): Int {
            // Path halving points each visited node to its grandparent, which shortens later
            // lookups.
            var i = start
            while (parent[i] != i) {
                parent[i] = parent[parent[i]]
                i = parent[i]
            }
            return i
        }

        fun union(parent: IntArray, a: Int, b: Int) {
            val ra = find(parent, a)
            val rb = find(parent, b)
            // Roots are linked without rank; only group membership matters to the result.
            if (ra != rb) parent[ra] = rb
        }

        // Maps each rounded endpoint to the segments that start or end there; a segment whose two
        // ends coincide is listed twice under one key.
        val byEndpoint = mutableMapOf<Pair<Int, Int>, MutableList<Int>>()
        segments.forEachIndexed { i, seg ->
            for (p in listOf(seg.first(), seg.last())) {
                byEndpoint.getOrPut(key(p)) { mutableListOf() }.add(i)
            }
        }

        // Neighbour sets exclude the segment itself, so a segment never links to itself.
        val neighbours = mutableMapOf<Int, MutableSet<Int>>()
        segments.forEachIndexed { i, seg ->
            for (p in listOf(seg.first(), seg.last())) {
                for (j in byEndpoint[key(p)] ?: emptyList()) {
                    if (j != i) neighbours.getOrPut(i) { mutableSetOf() }.add(j)
                }
            }
        }

        // After the unions, each group holds all segments connected through shared endpoints, so
        // chaining never has to look outside it.
        val parent = IntArray(segments.size) { it }
        for ((i, js) in neighbours) {
            for (j in js) union(parent, i, j)
        }
        // groupBy keeps segment index order within each group, and that order decides which
        // segment starts the first chain.
        val groups = segments.indices.groupBy { find(parent, it) }

        val result = mutableListOf<List<Pair<Double, Double>>>()
        for (group in groups.values) {
            val used = mutableSetOf<Int>()
            // A group that branches, with three or more segments meeting at one point, can yield
            // several chains, because a chain stops when no unused segment touches its current
            // end.
            for (start in group) {
                if (start in used) continue
                val chain = segments[start].toMutableList()
                used.add(start)
                // Grow the chain first at its head, then at its tail.
                for (side in listOf(0, 1)) {
                    // Each attached segment restarts the scan of the group with the new end, so
                    // the work per group is quadratic in the worst case.
                    extend@ while (true) {
                        val endKey = key(if (side == 0) chain.first() else chain.last())
                        for (j in group) {
                            if (j in used) continue
                            val seg = segments[j]
                            // The matched segment is attached by its far end, so its direction in
                            // the input does not matter.
                            val next = if (key(seg.first()) == endKey) {
                                seg.last()
                            } else if (key(seg.last()) == endKey) {
                                seg.first()
                            } else {
                                continue
                            }
                            if (side == 0) chain.add(0, next) else chain.add(next)
                            used.add(j)
                            continue@extend
                        }
                        break
                    }
                }
                // Every segment has two points, so a chain always has at least two; the check only
                // guards against single-point input.
                if (chain.size > 1) result.add(chain)
            }
        }
        return result
    }

    /** Delaunay triangulation (Bowyer-Watson) of the draw points, taken in (y, x) order. */
    private fun bowyerWatson(pts: List<PointInput>): List<List<Int>> {
        // The super-triangle vertices get indices n, n+1 and n+2, so triangles still touching them
        // can be recognised and dropped at the end.
        val n = pts.size
        if (n < 3) return emptyList()

        // Coordinates are swapped into (y, x) here, matching the (y, x) intersection pairs. The
        // empty-circle test does not change when the axes are swapped.
        val norm = pts.map { NormPoint(it.y, it.x) }
        val result = mutableListOf<Triple<Int, Int, Int>>()
        val minX = norm.minOf { it.x }
        val maxX = norm.maxOf { it.x }
        val minY = norm.minOf { it.y }
        val maxY = norm.maxOf { it.y }
        val dx = maxX - minX
        val dy = maxY - minY
        val deltaMax = max(dx, dy)
        val midX = (maxX + minX) / 2.0
        val midY = (maxY + minY) / 2.0

        val pArr = norm.toMutableList()
        // The super triangle spans 50 times the larger extent around the centre, so every input
        // point lies well inside it. If all points coincide, deltaMax is 0 and the triangle
        // collapses, no triangle is ever bad, and the result is empty.
        pArr.add(NormPoint(midX, midY + 50.0 * deltaMax))
        pArr.add(NormPoint(midX - 50.0 * deltaMax, midY - 50.0 * deltaMax))
        pArr.add(NormPoint(midX + 50.0 * deltaMax, midY - 50.0 * deltaMax))

        result.add(Triple(n, n + 1, n + 2))

        // Points are inserted in input order. Each insertion removes every triangle whose
        // circumcircle strictly contains the point and refills the hole with a fan of triangles
        // around it.
        for (pi in 0 until n) {
            val badTriangles = mutableListOf<Pair<Int, Triple<Int, Int, Int>>>()
            result.forEachIndexed { ti, t ->
                val cc = bowyerWatsonCircumcircle(pArr, t.first, t.second, t.third) ?: return@forEachIndexed
                val ddx = pArr[pi].x - cc.first
                val ddy = pArr[pi].y - cc.second
                if (ddx * ddx + ddy * ddy < cc.third) {
                    badTriangles.add(ti to t)
                }
            }
            val edgeCount = mutableMapOf<Pair<Int, Int>, Int>()
            val edgeDir = mutableMapOf<Pair<Int, Int>, Pair<Int, Int>>()
            for ((_, t) in badTriangles) {
                val edges = listOf(
                    t.first to t.second,
                    t.second to t.third,
                    t.third to t.first,
                )
                for ((a, b) in edges) {
                    val key = minOf(a, b) to maxOf(a, b)
                    // An edge seen once belongs to a single bad triangle and lies on the hole's
                    // boundary; an edge shared by two bad triangles is interior and disappears.
                    edgeCount[key] = (edgeCount[key] ?: 0) + 1
                    // Keeps the direction the edge had in its triangle, so the new triangle (a, b,
                    // pi) has the same winding.
                    edgeDir[key] = a to b
                }
            }
            val boundary = edgeCount.filter { it.value == 1 }.mapNotNull { (key, _) ->
                edgeDir[key]
            }
            // Removing from the highest index down keeps the stored indices of the remaining bad
            // triangles valid.
            for ((ti, _) in badTriangles.sortedByDescending { it.first }) {
                result.removeAt(ti)
            }
            for ((a, b) in boundary) {
                result.add(Triple(a, b, pi))
            }
        }

        // Any triangle touching a super vertex is dropped, leaving only triangles among the input
        // points.
        return result.mapNotNull { t ->
            if (t.first < n && t.second < n && t.third < n) listOf(t.first, t.second, t.third) else null
        }
    }

    /**
     * Returns the centre and the squared radius, so callers compare squared distances without a
     * square root.
     */
    private fun bowyerWatsonCircumcircle(
        p: List<NormPoint>,
        ia: Int, ib: Int, ic: Int,
    ): Triple<Double, Double, Double>? {
        val ax = p[ia].x; val ay = p[ia].y
        val bx = p[ib].x; val by = p[ib].y
        val cx = p[ic].x; val cy = p[ic].y

        val dx1 = ax - cx; val dy1 = ay - cy
        val dx2 = bx - cx; val dy2 = by - cy
        // This is twice the cross product of the two edge vectors from c; near zero means the
        // corners are collinear and have no circumcircle.
        val denom = (dx1 * dy2 - dy1 * dx2) * 2.0
        if (kotlin.math.abs(denom) <= 1e-12) return null

        val a = dx1 * dx1 + dy1 * dy1
        val b = dx2 * dx2 + dy2 * dy2
        // Gives the centre as an offset from c by the determinant formula, with the squared
        // lengths a and b weighting the perpendicular components.
        val ox = cx + (a * dy2 - dy1 * b) / denom
        val oy = cy + (b * dx1 - a * dx2) / denom
        val r2 = (ox - ax) * (ox - ax) + (oy - ay) * (oy - ay)
        return Triple(ox, oy, r2)
    }

    // ============================================================
    // 2. CONTOUR EARTHWORK (等高线土方)
    // ============================================================

    data class SourceContourLine(
        val elevation: Double,
        val coords: List<Pair<Double, Double>>,
    )

    /**
     * Only spacingMode "manual" reads spacing, and only designType "uniform" reads designHeight;
     * any other designType uses the slope fields.
     */
    data class ContourEarthworkInput(
        val contours: List<SourceContourLine>,
        val spacingMode: String = "auto",   // "auto" or "manual"
        val spacing: Double = 2.0,
        val noise: Double = 0.0,
        val designType: String = "uniform", // "uniform", otherwise a sloped plane
        val designHeight: Double = 0.0,
        val slopeStartX: Double? = null,
        val slopeStartY: Double? = null,
        val slopeBaseHeight: Double = 0.0,
        val slopeXPercent: Double = 0.0,
        val slopeYPercent: Double = 0.0,
        val slopeRotationDeg: Double = 0.0,
    )

    data class ContourEarthworkPoint(val name: String, val x: Double, val y: Double, val h: Double)

    /**
     * Ground height comes from the sampled contour, and design height from the design surface at
     * the same x and y.
     */
    data class ContourEarthworkCorner(
        val x: Double,
        val y: Double,
        val groundHeight: Double,
        val designHeight: Double,
    )

    /**
     * id is 1-based in triangulation order; type holds the label for fill, cut or mixed.
     */
    data class ContourEarthworkTriangle(
        val id: String,
        val area: Double,
        val fillVolume: Double,
        val cutVolume: Double,
        val type: String,
        val corners: List<ContourEarthworkCorner> = emptyList(),
    )

    data class ContourEarthworkOutput(
        val points: List<ContourEarthworkPoint>,
        val triangles: List<ContourEarthworkTriangle>,
        val table: TableResult,
        val errorMessage: String? = null,
    )

    fun calcContourEarthwork(input: ContourEarthworkInput): ContourEarthworkOutput {
        // Contours with fewer than two vertices have no length to sample and are dropped before
        // anything else.
        val contours = input.contours.filter { it.coords.size >= 2 && it.elevation.isFinite() }
        if (contours.isEmpty()) return earthworkError("请先加载等高线数据")
        // Design height is validated only for the flat design; the sloped design fields are used
        // as given.
        if (input.designType == "uniform" && !input.designHeight.isFinite()) {
            return earthworkError("请设置设计高程")
        }

        val points = discretize(contours, input)
        if (points.size < 3) return earthworkError("离散点不足，无法生成三角网")

        val tri = bowyerWatsonEarthwork(points)
        if (tri.isEmpty()) return earthworkError("未生成有效三角网，请检查数据")

        val xArr = points.map { it.x }
        val yArr = points.map { it.y }
        val minX = xArr.min()
        val minY = yArr.min()

        // Without an explicit start point, the slope origin is the lower-left corner of the
        // sampled points' bounding box.
        val startX = input.slopeStartX ?: minX
        val startY = input.slopeStartY ?: minY
        val rotRad = Math.toRadians(input.slopeRotationDeg)
        val cosA = cos(rotRad)
        val sinA = sin(rotRad)

        // Rotates the offset from the start point by the rotation angle and applies the
        // percentages along the rotated axes. With slopeXPercent 2 and a rotated x offset of 50,
        // the design sits 1.0 above slopeBaseHeight.
        fun designHeightAt(x: Double, y: Double): Double {
            if (input.designType == "uniform") return input.designHeight
            val dx = x - startX
            val dy = y - startY
            val rx = dx * cosA - dy * sinA
            val ry = dx * sinA + dy * cosA
            return input.slopeBaseHeight + rx * input.slopeXPercent / 100.0 + ry * input.slopeYPercent / 100.0
        }

        var totalCut = 0.0
        var totalFill = 0.0
        val triangleRows = mutableListOf<List<String>>()
        val triangles = mutableListOf<ContourEarthworkTriangle>()
        var cutOnly = 0
        var fillOnly = 0
        var mixed = 0

        tri.forEachIndexed { idx, t ->
            val p1 = points[t[0]]
            val p2 = points[t[1]]
            val p3 = points[t[2]]
            // A positive difference means the design lies above ground and needs fill; a negative
            // one means cut.
            val h1 = designHeightAt(p1.x, p1.y) - p1.h
            val h2 = designHeightAt(p2.x, p2.y) - p2.h
            val h3 = designHeightAt(p3.x, p3.y) - p3.h
            // Half the absolute cross product, so triangle winding does not affect the area.
            val area = kotlin.math.abs((p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y)) / 2.0
            // Prism volume is the mean corner difference times the area: corners 1, 2 and -0.5
            // over 6 m² give 2.5 × 6 / 3 = 5.
            val vol = (h1 + h2 + h3) * area / 3.0

            // A triangle whose differences are all zero matches the first branch and counts as
            // fill with zero volume.
            val (fillVol, cutVol, type) = when {
                listOf(h1, h2, h3).all { it >= 0 } -> Triple(vol, 0.0, "填方").also { fillOnly++ }
                listOf(h1, h2, h3).all { it <= 0 } -> Triple(0.0, kotlin.math.abs(vol), "挖方").also { cutOnly++ }
                else -> {
                    mixed++
                    var f = 0.0
                    var c = 0.0
                    // Mixed triangles are split by corner, each corner carrying a third of the
                    // area times its difference. Corners 1, 2 and -0.5 over 6 m² give fill 6 and
                    // cut 1.
                    for (hh in listOf(h1, h2, h3)) {
                        val part = hh * area / 3.0
                        if (hh > 0) f += part else c += kotlin.math.abs(part)
                    }
                    Triple(f, c, "混合")
                }
            }

            totalFill += fillVol
            totalCut += cutVol
            // The table row reports the net prism volume by its sign, while the totals and the
            // triangle record use the per-corner split; for the mixed example the row shows fill 5
            // and cut 0.
            val fillV = if (vol > 0) vol else 0.0
            val cutV = if (vol < 0) kotlin.math.abs(vol) else 0.0

            triangles.add(
                ContourEarthworkTriangle(
                    id = (idx + 1).toString(),
                    area = area,
                    fillVolume = fillVol,
                    cutVolume = cutVol,
                    type = type,
                    corners = listOf(
                        ContourEarthworkCorner(p1.x, p1.y, p1.h, designHeightAt(p1.x, p1.y)),
                        ContourEarthworkCorner(p2.x, p2.y, p2.h, designHeightAt(p2.x, p2.y)),
                        ContourEarthworkCorner(p3.x, p3.y, p3.h, designHeightAt(p3.x, p3.y)),
                    ),
                ),
            )
            triangleRows.add(
                listOf((idx + 1).toString(), fmt(area), fmt(fillV), fmt(cutV), type),
            )
        }

        val graphPoints = contourEarthworkGraphPoints(contours, triangles, points)

        // When the cut and fill totals are equal, the net line reads 填 with 0.00.
        val table = TableResult(
            title = "等高线土方计算成果表",
            columns = listOf("三角编号", "面积(m²)", "填方(m³)", "挖方(m³)", "类型"),
            rows = triangleRows,
            summary = listOf(
                "总挖方" to "${fmt(totalCut)} m³",
                "总填方" to "${fmt(totalFill)} m³",
                "净方量" to "${if (totalCut > totalFill) "挖" else "填"} ${fmt(kotlin.math.abs(totalFill - totalCut))} m³",
                "纯挖三角" to cutOnly.toString(),
                "纯填三角" to fillOnly.toString(),
                "挖填混合" to mixed.toString(),
            ),
            points = graphPoints,
        )
        return ContourEarthworkOutput(points, triangles, table)
    }

    private fun contourEarthworkGraphPoints(
        contours: List<SourceContourLine>,
        triangles: List<ContourEarthworkTriangle>,
        points: List<ContourEarthworkPoint>,
    ): List<GraphPoint> {
        val graphPoints = mutableListOf<GraphPoint>()
        // Contour vertices come first, named by contour index, vertex index and elevation; then
        // come three corners per triangle, then the sampled points.
        contours.forEachIndexed { contourIndex, contour ->
            contour.coords.forEachIndexed { vertexIndex, coord ->
                graphPoints.add(
                    GraphPoint(
                        name = "CONT:$contourIndex:$vertexIndex:${fmt(contour.elevation)}",
                        x = coord.first,
                        y = coord.second,
                        type = "earth:contour",
                        z = contour.elevation,
                    ),
                )
            }
        }
        // Corners repeat for every triangle that shares a vertex, so one location can appear
        // several times.
        triangles.forEach { triangle ->
            triangle.corners.forEachIndexed { cornerIndex, corner ->
                graphPoints.add(
                    GraphPoint(
                        name = "TIN:${triangle.id}:$cornerIndex",
                        x = corner.x,
                        y = corner.y,
                        type = "earth:tin:${triangle.type}",
                        z = corner.groundHeight,
                        designZ = corner.designHeight,
                    ),
                )
            }
        }
        // discretize always names samples "C" plus a number, so the fallback name applies only to
        // blank names.
        points.forEachIndexed { index, point ->
            graphPoints.add(
                GraphPoint(
                    name = point.name.ifBlank { "P${index + 1}" },
                    x = point.x,
                    y = point.y,
                    type = "earth:point",
                    z = point.h,
                ),
            )
        }
        return graphPoints
    }

    /**
     * Discretize contour polylines into points by configurable spacing.
     * Optional jitter is deterministic, so results are reproducible.
     */
    private fun discretize(
        contours: List<SourceContourLine>,
        input: ContourEarthworkInput,
    ): List<ContourEarthworkPoint> {
        val spacing = if (input.spacingMode == "manual") {
            input.spacing.coerceAtLeast(0.1)
        } else {
            // Use total contour length to derive auto spacing
            val totalLen = contours.sumOf { length(it.coords) }
            // Auto spacing aims at roughly a thousand samples over all contours: 5000 m of contour
            // gives spacing 5, and below 100 m the 0.1 floor takes over.
            if (totalLen > 0) (totalLen / 1000.0).coerceAtLeast(0.1) else 2.0
        }

        val pts = mutableListOf<ContourEarthworkPoint>()
        var pid = 1

        for (line in contours) {
            // acc carries the distance already walked along the line, so sample positions continue
            // across vertices instead of restarting at each segment.
            val segCount = line.coords.size - 1
            var acc = 0.0
            for (si in 0 until segCount) {
                val (x1, y1) = line.coords[si]
                val (x2, y2) = line.coords[si + 1]
                val dx = x2 - x1
                val dy = y2 - y1
                val segLen = sqrt(dx * dx + dy * dy)
                // Zero-length segments are skipped without advancing acc.
                if (segLen < 1e-6) continue

                // The first sample is the next multiple of spacing after acc. With spacing 5 and
                // acc 0, a 12 m segment gives samples at 5 and 10, and the next segment starts at
                // 15. A line's start vertex is never sampled, and a line shorter than one spacing
                // yields no points.
                var t = floor(acc / spacing) * spacing + spacing
                // The 1e-5 slack lets a sample land on the segment end despite rounding; coerceIn
                // then keeps frac within the segment.
                while (t <= acc + segLen + 1e-5) {
                    val frac = (t - acc).coerceIn(0.0, segLen) / segLen
                    var x = x1 + frac * dx
                    var y = y1 + frac * dy
                    if (input.noise != 0.0) {
                        // pid seeds the noise, and the offset seed for y gives it a different
                        // value from x.
                        x += deterministicNoise(pid, input.noise)
                        y += deterministicNoise(pid + 7919, input.noise)
                    }
                    pts.add(
                        ContourEarthworkPoint(
                            name = "C$pid",
                            x = round3(x),
                            y = round3(y),
                            h = round3(line.elevation),
                        ),
                    )
                    // pid keeps counting across lines, so the names C1, C2 and onward are unique
                    // over all contours.
                    pid++
                    t += spacing
                }
                acc += segLen
            }
        }
        return pts
    }

    private fun deterministicNoise(seed: Int, scale: Double): Double {
        // Deterministic hash-based jitter in [-scale, scale)
        val v = sin(seed.toDouble() * 12.9898) * 43758.5453
        // Maps the fractional part, which lies in [0, 1), linearly onto [-1, 1) before scaling;
        // the same seed always gives the same offset.
        return ((v - floor(v)) * 2.0 - 1.0) * scale
    }

    /** Delaunay triangulation for earthwork method. Same algorithm as contour draw. */
    private fun bowyerWatsonEarthwork(pts: List<ContourEarthworkPoint>): List<List<Int>> {
        // Works like bowyerWatson but without swapping axes, so points are triangulated in (x, y)
        // order and the indices refer to the sampled point list.
        val n = pts.size
        if (n < 3) return emptyList()

        val result = mutableListOf<Triple<Int, Int, Int>>()
        val minX = pts.minOf { it.x }
        val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }
        val maxY = pts.maxOf { it.y }
        val dx = maxX - minX
        val dy = maxY - minY
        val deltaMax = max(dx, dy)
        val midX = (maxX + minX) / 2.0
        val midY = (maxY + minY) / 2.0

        val pArr = pts.map { NormPoint(it.x, it.y) }.toMutableList()
        pArr.add(NormPoint(midX, midY + 50.0 * deltaMax))
        pArr.add(NormPoint(midX - 50.0 * deltaMax, midY - 50.0 * deltaMax))
        pArr.add(NormPoint(midX + 50.0 * deltaMax, midY - 50.0 * deltaMax))

        result.add(Triple(n, n + 1, n + 2))

        for (pi in 0 until n) {
            val badTriangles = mutableListOf<Pair<Int, Triple<Int, Int, Int>>>()
            result.forEachIndexed { ti, t ->
                val cc = bowyerWatsonEarthworkCircumcircle(pArr, t.first, t.second, t.third) ?: return@forEachIndexed
                val ddx = pArr[pi].x - cc.first
                val ddy = pArr[pi].y - cc.second
                if (ddx * ddx + ddy * ddy < cc.third) {
                    badTriangles.add(ti to t)
                }
            }
            val edgeCount = mutableMapOf<Pair<Int, Int>, Int>()
            val edgeDir = mutableMapOf<Pair<Int, Int>, Pair<Int, Int>>()
            for ((_, t) in badTriangles) {
                val edges = listOf(
                    t.first to t.second,
                    t.second to t.third,
                    t.third to t.first,
                )
                for ((a, b) in edges) {
                    val key = minOf(a, b) to maxOf(a, b)
                    edgeCount[key] = (edgeCount[key] ?: 0) + 1
                    edgeDir[key] = a to b
                }
            }
            val boundary = edgeCount.filter { it.value == 1 }.mapNotNull { (key, _) ->
                edgeDir[key]
            }
            for ((ti, _) in badTriangles.sortedByDescending { it.first }) {
                result.removeAt(ti)
            }
            for ((a, b) in boundary) {
                result.add(Triple(a, b, pi))
            }
        }

        return result.mapNotNull { t ->
            if (t.first < n && t.second < n && t.third < n) listOf(t.first, t.second, t.third) else null
        }
    }

    /**
     * Uses the same formula as bowyerWatsonCircumcircle: it returns the centre and squared radius,
     * or null for collinear corners.
     */
    private fun bowyerWatsonEarthworkCircumcircle(
        p: List<NormPoint>,
        ia: Int, ib: Int, ic: Int,
    ): Triple<Double, Double, Double>? {
        val ax = p[ia].x; val ay = p[ia].y
        val bx = p[ib].x; val by = p[ib].y
        val cx = p[ic].x; val cy = p[ic].y

        val dx1 = ax - cx; val dy1 = ay - cy
        val dx2 = bx - cx; val dy2 = by - cy
        val denom = (dx1 * dy2 - dy1 * dx2) * 2.0
        if (kotlin.math.abs(denom) <= 1e-12) return null

        val a = dx1 * dx1 + dy1 * dy1
        val b = dx2 * dx2 + dy2 * dy2
        val ox = cx + (a * dy2 - dy1 * b) / denom
        val oy = cy + (b * dx1 - a * dx2) / denom
        val r2 = (ox - ax) * (ox - ax) + (oy - ay) * (oy - ay)
        return Triple(ox, oy, r2)
    }

    /**
     * Plain 2D point used by both triangulations; in the contour draw its x holds the survey y.
     */
    private data class NormPoint(val x: Double, val y: Double)

    /** Chaikin corner-cutting smoothing, capped at 4 iterations. */
    private fun chaikinSmooth(points: List<Pair<Double, Double>>, times: Int): List<Pair<Double, Double>> {
        /**
         * Fewer than three points are returned unchanged. Each pass replaces every segment by the
         * points at one quarter and three quarters, so n points become 2(n-1): 3 points grow to 4,
         * 6 and then 10 after three passes. The first and last input points are not kept.
         */
        if (points.size < 3) return points
        var result = points
        val actualTimes = min(times, 4)
        for (iter in 0 until actualTimes) {
            val np = mutableListOf<Pair<Double, Double>>()
            for (i in 0 until result.size - 1) {
                val (ax, ay) = result[i]
                val (bx, by) = result[i + 1]
                np.add(0.75 * ax + 0.25 * bx to 0.75 * ay + 0.25 * by)
                np.add(0.25 * ax + 0.75 * bx to 0.25 * ay + 0.75 * by)
            }
            result = np
        }
        return result
    }

    // ============================================================
    // Shared helpers
    // ============================================================

    private fun length(coords: List<Pair<Double, Double>>): Double {
        // Sums the straight-line distances between consecutive points; fewer than two points give
        // 0.
        var d = 0.0
        for (i in 0 until coords.size - 1) {
            val dx = coords[i + 1].first - coords[i].first
            val dy = coords[i + 1].second - coords[i].second
            d += sqrt(dx * dx + dy * dy)
        }
        return d
    }

    /**
     * kotlin.math.round sends ties to the even neighbour, so these helpers round half to even at
     * thousandths and millionths.
     */
    private fun round3(v: Double): Double = kotlin.math.round(v * 1000) / 1000.0
    private fun round6(v: Double): Double = kotlin.math.round(v * 1_000_000.0) / 1_000_000.0
    /**
     * String.format uses the default locale, so the decimal separator follows the device settings.
     */
    private fun fmt(v: Double): String = "%.2f".format(v)

    /**
     * The error output has empty lists and a one-column table holding the message, which is also
     * set as errorMessage so callers can test for it.
     */
    private fun error(message: String) = ContourOutput(
        emptyList(), emptyList(), emptyList(),
        TableResult("计算错误", listOf("错误"), listOf(listOf(message))),
        message,
    )

    private fun earthworkError(message: String) = ContourEarthworkOutput(
        emptyList(), emptyList(),
        TableResult("计算错误", listOf("错误"), listOf(listOf(message))),
        message,
    )
}
