/*
 * Turns tables of survey input into TableResult reports with formatted rows, optional summary
 * pairs and GraphPoint lists for plotting. The input rows are string cells keyed col0, col1 and so
 * on, with settings in param_N. Each public calc function reads its own columns, parses numbers
 * through safeDouble (blank or bad text becomes 0.0) and angles through CurveCalculator.parseDms
 * as radians, then formats output with fc, fd and fe. Plane azimuths come from xyToAzimuth,
 * measured from +X toward +Y in [0, 2π). The Gauss and zone functions share ellipsoidParams,
 * blToXY and xyToBL, and no state is kept between calls.
 */
package cn.ixvotra.app.domain.base

import cn.ixvotra.app.domain.curve.CurveCalculator
import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 基本測量計算サービス。
 */
object BaseMeasureCalculator {

    // ═══════════════════════════════════════════════
    // 1. 座標正算
    // ═══════════════════════════════════════════════
    fun calcCoordForward(data: List<Map<String, String>>): TableResult {
        // Each row with a non-blank name holds a start point (col1, col2), an azimuth in col3 and
        // a distance in col4, and the end point is start + dist·(cos az, sin az). Example: start
        // (100, 200), azimuth 90° and distance 10 give (100.000, 210.000).
        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()

        data.forEachIndexed { i, row ->
            val name = row["col0"] ?: ""
            // Rows with a blank name are skipped, but i still counts them, so the serial column
            // can jump, e.g. 001 then 003 when the second row is blank.
            if (name.isBlank()) return@forEachIndexed
            val x0 = safeDouble(row["col1"])
            val y0 = safeDouble(row["col2"])
            val angle = CurveCalculator.parseDms(row["col3"] ?: "")
            val dist = safeDouble(row["col4"])
            val x1 = x0 + dist * cos(angle)
            val y1 = y0 + dist * sin(angle)
            rows.add(listOf("%03d".format(i + 1), name, fc(x1), fc(y1)))
            // Both ends are plotted: the start under the plain name and the end with a prefix, so
            // the two labels differ.
            graphPoints.add(GraphPoint(name, x0, y0, "start"))
            graphPoints.add(GraphPoint("终点:$name", x1, y1, "end"))
        }

        return TableResult(
            title = "坐标正算计算成果表",
            columns = listOf("序号", "点名", "X(m)", "Y(m)"),
            rows = rows,
            points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // 2. 座標反算
    // ═══════════════════════════════════════════════
    fun calcCoordReverse(data: List<Map<String, String>>): TableResult {
        // Does the reverse of calcCoordForward: from two points per row it derives the azimuth A→B
        // and the straight-line distance. Example: A (0, 0) and B (0, 10) give atan2(10, 0) = 90°
        // and a distance of 10.00.
        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()

        data.forEachIndexed { i, row ->
            val name = row["col0"] ?: ""
            // As in calcCoordForward, blank-named rows are skipped while the serial keeps the
            // original row index.
            if (name.isBlank()) return@forEachIndexed
            val x0 = safeDouble(row["col1"])
            val y0 = safeDouble(row["col2"])
            val x1 = safeDouble(row["col3"])
            val y1 = safeDouble(row["col4"])
            val az = xyToAzimuth(x0, y0, x1, y1)
            val d = sqrt((x1 - x0).pow(2) + (y1 - y0).pow(2))
            // The azimuth is reported as a DMS string from radToDms and the distance with two
            // decimals via fd.
            rows.add(listOf("%03d".format(i + 1), name, CurveCalculator.radToDms(az), fd(d)))
            graphPoints.add(GraphPoint("A:$name", x0, y0, "start"))
            graphPoints.add(GraphPoint("B:$name", x1, y1, "end"))
        }

        return TableResult(
            title = "坐标反算计算成果表",
            columns = listOf("序号", "点名", "方位角(dms)", "距离(m)"),
            rows = rows,
            points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // 3. 高斯-克吕格正算
    // ═══════════════════════════════════════════════
    fun calcGaussForward(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        // param_0 picks the ellipsoid, param_1 the zone width and param_2 whether Y carries the
        // 500 km false easting. Only the exact six-degree text selects six-degree zones, and any
        // other text uses the three-degree rule. Missing values default to WGS84, six-degree zones
        // and yes.
        val ellipsoid = params["param_0"] ?: "WGS84"
        val bandMode = params["param_1"] ?: "6度带"
        val has500km = (params["param_2"] ?: "是") == "是"

        val e = ellipsoidParams(ellipsoid)

        val rows = mutableListOf<List<String>>()
        data.forEach { row ->
            val name = row["col0"] ?: ""
            if (name.isBlank()) return@forEach
            // col1 and col2 are latitude and longitude parsed as radians; the table later repeats
            // the raw strings, not a reformatted value.
            val bRad = CurveCalculator.parseDms(row["col1"] ?: "")
            val lRad = CurveCalculator.parseDms(row["col2"] ?: "")
            // A row whose latitude and longitude both parse to 0 is treated as empty and skipped.
            if (bRad == 0.0 && lRad == 0.0) return@forEach

            // The central meridian is derived from the longitude in degrees. Six-degree zones
            // truncate: 117.5° gives (117.5/6).toInt() = 19, so 19·6 + 3 = 117°. Three-degree
            // zones round to the nearest multiple of 3: 118.6° gives round(39.53) = 40, so 120°.
            val lDeg = lRad * 180.0 / PI
            // 中央子午线（度）
            val zoneL0 = if (bandMode == "6度带") {
                ((lDeg / 6.0).toInt() * 6 + 3)
            } else {
                (round(lDeg / 3.0).toInt() * 3)
            }
            // blToXY takes latitude and longitude in degrees but the central meridian in radians,
            // hence the mixed conversions here.
            val l0Rad = zoneL0 * PI / 180.0

            val (x, y) = blToXY(
                bRad * 180.0 / PI, lDeg,
                l0Rad, has500km, e.a, e.f
            )

            rows.add(listOf(
                name, row["col1"] ?: "", row["col2"] ?: "",
                fc(x), fc(y)
            ))
        }

        // Gauss results carry no plot points, only table rows.
        return TableResult(
            title = "高斯正算成果表",
            columns = listOf("点名", "纬度B(dms)", "经度L(dms)", "X(m)", "Y(m)"),
            rows = rows
        )
    }

    // ═══════════════════════════════════════════════
    // 4. 高斯-克吕格反算
    // ═══════════════════════════════════════════════
    fun calcGaussReverse(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        // Reads param_0 and param_2 the same way calcGaussForward does. The zone width is not
        // needed because each row supplies its own central meridian in col3.
        val has500km = (params["param_2"] ?: "是") == "是"
        val e = ellipsoidParams(params["param_0"] ?: "WGS84")

        val rows = mutableListOf<List<String>>()
        data.forEach { row ->
            val name = row["col0"] ?: ""
            if (name.isBlank()) return@forEach
            val x = safeDouble(row["col1"])
            val y = safeDouble(row["col2"])

            // col3 为中央子午线（度）
            val (lat, lon) = xyToBL(
                x, y,
                safeDouble(row["col3"]) * PI / 180.0,
                has500km, e.a, e.f
            )

            // xyToBL returns degrees, so both values are converted back to radians for radToDms.
            rows.add(listOf(
                name, fc(x), fc(y),
                CurveCalculator.radToDms(lat * PI / 180.0),
                CurveCalculator.radToDms(lon * PI / 180.0)
            ))
        }

        return TableResult(
            title = "高斯反算成果表",
            columns = listOf("点名", "X(m)", "Y(m)", "纬度B(dms)", "经度L(dms)"),
            rows = rows
        )
    }

    // ═══════════════════════════════════════════════
    // 5. 換帯計算（高斯反算 → 新带正算）
    // ═══════════════════════════════════════════════
    fun calcZoneConvert(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        // Here param_0 defaults to 北京54, and param_1, not param_2, holds the false-easting choice.
        val ellipsoid = params["param_0"] ?: "北京54"
        val has500km = (params["param_1"] ?: "是") == "是"
        val e = ellipsoidParams(ellipsoid)

        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()
        data.forEach { row ->
            val name = row["col0"] ?: ""
            if (name.isBlank()) return@forEach
            val x = safeDouble(row["col1"])
            val y = safeDouble(row["col2"])
            // col3 and col4 are the old and new central meridians in degrees; a 0 in either,
            // including an empty or unreadable cell, skips the row.
            val oldZone = safeDouble(row["col3"])
            val newZone = safeDouble(row["col4"])
            if (oldZone == 0.0 || newZone == 0.0) return@forEach

            // Step 1: 旧带反算，得到经纬度（度）
            val (bDeg, lDeg) = xyToBL(x, y, oldZone * PI / 180.0, has500km, e.a, e.f)
            // Step 2: 新带正算
            val (ix, iy) = blToXY(bDeg, lDeg, newZone * PI / 180.0, has500km, e.a, e.f)

            // The same has500km flag applies to both zones, so the input Y and the output Y either
            // both include the 500 km or both omit it. Only the converted position is plotted.
            rows.add(listOf(name, fc(x), fc(y), fc(ix), fc(iy)))
            graphPoints.add(GraphPoint(name, ix, iy, "calculated"))
        }

        return TableResult(
            title = "换带计算成果表",
            columns = listOf("点名", "换带前X(m)", "换带前Y(m)", "换带后X(m)", "换带后Y(m)"),
            rows = rows,
            summary = listOf("坐标系统" to ellipsoid, "Y含500公里" to (if (has500km) "是" else "否")),
            points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // 6. 坐标转换（四参数/三参数）
    // _type 为 common / target 时按标记分类；
    // 否则新X(col3)非空视为公共点，其余视为待转换点。
    // ═══════════════════════════════════════════════
    fun calcCoordTransform(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        // param_0 is free text: a value containing 四参数 becomes 4 and one containing 三参数 becomes 3.
        // The first match replaces the text, so the second test no longer sees it. A value that
        // ends up neither 4 nor 3 matches no branch of the when below and yields no rows and an
        // empty summary. param_1 sets the output decimals and defaults to 4.
        var type = params["param_0"] ?: "4"
        val digits = params["param_1"]?.toIntOrNull() ?: 4
        if (type.contains("四参数")) type = "4"
        if (type.contains("三参数")) type = "3"

        val commonPoints = mutableListOf<CommonTransformPoint>()
        val targetPoints = mutableListOf<TargetTransformPoint>()

        data.forEach { row ->
            val marker = row["_type"] ?: ""
            val oldX = safeDouble(row["col1"])
            val oldY = safeDouble(row["col2"])
            // Rows whose old X and Y both parse to 0 are dropped before classification, whatever
            // their marker.
            if (oldX == 0.0 && oldY == 0.0) return@forEach

            if (marker == "common") {
                commonPoints.add(CommonTransformPoint(oldX, oldY, safeDouble(row["col3"]), safeDouble(row["col4"])))
            } else if (marker == "target") {
                targetPoints.add(TargetTransformPoint(row["col0"] ?: "", oldX, oldY))
            } else {
                // Without a marker, a non-blank new X makes the row a common point; col4 is then
                // read even if it is blank, giving a new Y of 0.
                val newX = row["col3"]?.trim().orEmpty()
                if (newX.isNotEmpty()) {
                    commonPoints.add(CommonTransformPoint(oldX, oldY, safeDouble(row["col3"]), safeDouble(row["col4"])))
                } else {
                    targetPoints.add(TargetTransformPoint(row["col0"] ?: "", oldX, oldY))
                }
            }
        }

        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()
        val model = mutableListOf<Pair<String, String>>()

        // This local formatter makes every coordinate in this table use the requested decimals;
        // digits = 3 builds the pattern %.3f.
        fun fmt(value: Double): String = "%.${digits}f".format(value)

        when (type) {
            "4" -> {
                if (commonPoints.isEmpty()) return transformError("至少需要1个公共点")
                // 以重心化坐标求解旋转缩放参数
                val n = commonPoints.size.toDouble()
                // Fits X' = a·X − b·Y + ΔX and Y' = b·X + a·Y + ΔY by least squares on coordinates
                // reduced to their centroids. a and b are sums of centred products divided by s2,
                // the centred spread of the old points.
                val meanOldX = commonPoints.sumOf { it.oldX } / n
                val meanOldY = commonPoints.sumOf { it.oldY } / n
                val meanNewX = commonPoints.sumOf { it.newX } / n
                val meanNewY = commonPoints.sumOf { it.newY } / n
                val s2 = commonPoints.sumOf { (it.oldX - meanOldX).pow(2) + (it.oldY - meanOldY).pow(2) }
                // s2 is zero when all common points share the same old coordinates. Dividing by it
                // would give infinities, so an error table is returned instead.
                if (kotlin.math.abs(s2) <= 1e-12) return transformError("公共点坐标完全相同")
                // Worked case: old (0,0)→new (10,20) and old (1,0)→new (11,20) give centroids
                // (0.5,0) and (10.5,20) and s2 = 0.5. Then a = 0.5/0.5 = 1 and b = 0, so ΔX = 10.5
                // − 0.5 = 10 and ΔY = 20.
                val a = commonPoints.sumOf { (it.newX - meanNewX) * (it.oldX - meanOldX) + (it.newY - meanNewY) * (it.oldY - meanOldY) } / s2
                val b = commonPoints.sumOf { (it.newY - meanNewY) * (it.oldX - meanOldX) - (it.newX - meanNewX) * (it.oldY - meanOldY) } / s2
                val dx = meanNewX - a * meanOldX + b * meanOldY
                val dy = meanNewY - b * meanOldX - a * meanOldY
                // Scale and rotation are read back from a and b: k = √(a² + b²) and θ = atan2(b,
                // a) in degrees. They are shown with six and two more decimals than the
                // coordinates.
                val k = sqrt(a * a + b * b)
                val theta = atan2(b, a) * 180.0 / PI
                model.add("模型" to "四参数")
                model.add("平移ΔX" to fmt(dx))
                model.add("平移ΔY" to fmt(dy))
                model.add("旋转角θ(°)" to "%.${digits + 2}f".format(theta))
                model.add("尺度k" to "%.${digits + 6}f".format(k))
                // Target points go through the fitted model. They are the only rows in the table;
                // common points are not listed.
                targetPoints.forEach { point ->
                    val x = a * point.oldX - b * point.oldY + dx
                    val y = b * point.oldX + a * point.oldY + dy
                    rows.add(listOf(point.name, fmt(point.oldX), fmt(point.oldY), fmt(x), fmt(y)))
                    graphPoints.add(GraphPoint(point.name, x, y, "calculated"))
                }
            }
            "3" -> {
                if (commonPoints.isEmpty()) return transformError("需要公共点")
                // In this shift-only model, ΔX and ΔY are the mean differences new − old over the
                // common points. For example, old (100,200)→new (101,203) alone gives ΔX = 1 and
                // ΔY = 3.
                val dx = commonPoints.sumOf { it.newX - it.oldX } / commonPoints.size
                val dy = commonPoints.sumOf { it.newY - it.oldY } / commonPoints.size
                model.add("模型" to "三参数")
                model.add("平移ΔX" to fmt(dx))
                model.add("平移ΔY" to fmt(dy))
                targetPoints.forEach { point ->
                    val newX = point.oldX + dx
                    val newY = point.oldY + dy
                    rows.add(listOf(point.name, fmt(point.oldX), fmt(point.oldY), fmt(newX), fmt(newY)))
                    graphPoints.add(GraphPoint(point.name, newX, newY, "calculated"))
                }
            }
        }

        // summary holds the model parameters and stays empty when the type matched neither branch.
        return TableResult(
            title = "坐标转换成果表",
            columns = listOf("点名", "旧坐标X(m)", "旧坐标Y(m)", "新坐标X(m)", "新坐标Y(m)"),
            rows = rows,
            summary = model,
            points = graphPoints
        )
    }

    /**
     * A point known in both systems; it feeds only the parameter fit.
     */
    private data class CommonTransformPoint(
        val oldX: Double,
        val oldY: Double,
        val newX: Double,
        val newY: Double
    )

    /**
     * A point known only in the old system, to be transformed and listed by name.
     */
    private data class TargetTransformPoint(
        val name: String,
        val oldX: Double,
        val oldY: Double
    )

    /**
     * The error result has no columns or rows, and the message is carried as a single summary pair
     * under 错误.
     */
    private fun transformError(message: String): TableResult {
        return TableResult(
            title = "坐标转换成果表",
            columns = emptyList(),
            rows = emptyList(),
            summary = listOf("错误" to message)
        )
    }

    // ═══════════════════════════════════════════════
    // 7. 前方交会計算
    // ═══════════════════════════════════════════════
    fun calcForwardIntersection(data: List<Map<String, String>>): TableResult {
        // Only the first row is read: A, B and C in col0–col5, α and β (at A and B on base AB) in
        // col6 and col7, and γ and δ (at B and C on base BC) in col8 and col9. An empty input
        // returns headers with no rows.
        val d = data.firstOrNull() ?: return TableResult(
            title = "前方交会", columns = listOf("计算说明", "点名", "X(m)", "Y(m)", "备注"), rows = emptyList()
        )
        val xa = safeDouble(d["col0"]); val ya = safeDouble(d["col1"])
        val xb = safeDouble(d["col2"]); val yb = safeDouble(d["col3"])
        val xc = safeDouble(d["col4"]); val yc = safeDouble(d["col5"])
        val alpha = CurveCalculator.parseDms(d["col6"] ?: "")
        val beta = CurveCalculator.parseDms(d["col7"] ?: "")
        val gamma = CurveCalculator.parseDms(d["col8"] ?: "")
        val delta = CurveCalculator.parseDms(d["col9"] ?: "")

        val dAB = sqrt((xa - xb).pow(2) + (ya - yb).pow(2))
        // dAB·sin β / sin(α+β) is the side AP by the sine rule, laid off from A along azimuth AB
        // minus α. Example: A (0,0), B (0,10) and α = β = 45° give AP = 7.071 along 90° − 45°, so
        // P = (5, 5).
        val px = xa + dAB * sin(beta) / sin(alpha + beta) * cos(xyToAzimuth(xa, ya, xb, yb) - alpha)
        val py = ya + dAB * sin(beta) / sin(alpha + beta) * sin(xyToAzimuth(xa, ya, xb, yb) - alpha)

        val dBC = sqrt((xb - xc).pow(2) + (yb - yc).pow(2))
        // The same construction is made from B on base BC with γ and δ, and the final P is the
        // midpoint of the two solutions.
        val qx = xb + dBC * sin(delta) / sin(gamma + delta) * cos(xyToAzimuth(xb, yb, xc, yc) - gamma)
        val qy = yb + dBC * sin(delta) / sin(gamma + delta) * sin(xyToAzimuth(xb, yb, xc, yc) - gamma)
        val cx = (px + qx) / 2.0
        val cy = (py + qy) / 2.0

        return TableResult(
            title = "前方交会", columns = listOf("计算说明", "点名", "X(m)", "Y(m)", "备注"),
            rows = listOf(listOf("交会点 P", "P", fc(cx), fc(cy), "")),
            points = listOf(
                GraphPoint("P", cx, cy, "calculated"),
                GraphPoint("A", xa, ya, "known"),
                GraphPoint("B", xb, yb, "known"),
                GraphPoint("C", xc, yc, "known")
            )
        )
    }

    // ═══════════════════════════════════════════════
    // 8. 側方交会計算
    // ═══════════════════════════════════════════════
    fun calcSideIntersection(data: List<Map<String, String>>): TableResult {
        // Only the first row is used: A and B in col0–col3, and α and β in col4 and col5. θ = π −
        // α − β is the third angle of the triangle, and P comes from a formula weighted by the
        // cotangents of α and θ.
        val d = data.firstOrNull() ?: return TableResult(
            title = "侧方交会", columns = listOf("计算说明", "点名", "X(m)", "Y(m)", "角度"), rows = emptyList()
        )
        val xa = safeDouble(d["col0"]); val ya = safeDouble(d["col1"])
        val xb = safeDouble(d["col2"]); val yb = safeDouble(d["col3"])
        val alpha = CurveCalculator.parseDms(d["col4"] ?: "")
        val beta = CurveCalculator.parseDms(d["col5"] ?: "")
        val theta = PI - alpha - beta
        // θ near zero means the two angles already sum to 180° and its cotangent would blow up, so
        // an empty table is returned instead.
        if (kotlin.math.abs(theta) <= 1e-10) return TableResult(
            title = "侧方交会", columns = listOf("计算说明", "点名", "X(m)", "Y(m)", "角度"), rows = emptyList()
        )

        val cotAlpha = 1.0 / tan(alpha)
        val cotTheta = 1.0 / tan(theta)
        val sum = cotAlpha + cotTheta
        // The cotangents weight A and B, and the (yb − ya) and (xa − xb) terms add the offset
        // perpendicular to AB.
        val px = (xa * cotTheta + xb * cotAlpha + (yb - ya)) / sum
        val py = (ya * cotTheta + yb * cotAlpha + (xa - xb)) / sum

        return TableResult(
            title = "侧方交会", columns = listOf("计算说明", "点名", "X(m)", "Y(m)", "角度"),
            rows = listOf(listOf("交会点 P", "P", fc(px), fc(py), "")),
            points = listOf(
                GraphPoint("P", px, py, "calculated"),
                GraphPoint("A", xa, ya, "known"),
                GraphPoint("B", xb, yb, "known")
            )
        )
    }

    // ═══════════════════════════════════════════════
    // 9. 角度後方交会計算
    // ═══════════════════════════════════════════════
    fun calcResection(data: List<Map<String, String>>): TableResult {
        // Needs at least three rows, each with a known point in col0/col1 and an observed angle in
        // col2; only the first three are read. Fewer rows return headers with no result.
        if (data.size < 3) return TableResult(
            title = "双点后方交会", columns = listOf("点名", "X(m)", "Y(m)", "观测角"), rows = emptyList()
        )
        val x1 = safeDouble(data[0]["col0"]); val y1 = safeDouble(data[0]["col1"])
        val x2 = safeDouble(data[1]["col0"]); val y2 = safeDouble(data[1]["col1"])
        val x3 = safeDouble(data[2]["col0"]); val y3 = safeDouble(data[2]["col1"])
        val a1 = CurveCalculator.parseDms(data[0]["col2"] ?: "")
        val a2 = CurveCalculator.parseDms(data[1]["col2"] ?: "")
        val a3 = CurveCalculator.parseDms(data[2]["col2"] ?: "")
        // b1, b2 and b3 are the triangle's interior angles at the first, second and third known
        // points, each measured by angleAt at that vertex toward the other two.
        val b1 = angleAt(x3, y3, x1, y1, x2, y2)
        val b2 = angleAt(x1, y1, x2, y2, x3, y3)
        val b3 = angleAt(x2, y2, x3, y3, x1, y1)

        if (abs(cot(b1) - cot(a1)) <= 1.0e-12 || abs(cot(b2) - cot(a2)) <= 1.0e-12 || abs(cot(b3) - cot(a3)) <= 1.0e-12) {
            return TableResult(
                title = "双点后方交会", columns = listOf("点名", "X(m)", "Y(m)", "观测角"), rows = emptyList()
            )
        }
        // Each weight is 1/(cot b − cot a), pairing a point's triangle angle with its observed
        // angle, and P is the weighted mean of the three points. The guard above returns an empty
        // table when any denominator is practically zero, and the next check does the same for a
        // near-zero weight sum.
        val w1 = 1.0 / (cot(b1) - cot(a1))
        val w2 = 1.0 / (cot(b2) - cot(a2))
        val w3 = 1.0 / (cot(b3) - cot(a3))
        val sumWeights = w1 + w2 + w3
        if (abs(sumWeights) <= 1.0e-9) return TableResult(
            title = "双点后方交会", columns = listOf("点名", "X(m)", "Y(m)", "观测角"), rows = emptyList()
        )
        val px = (w1 * x1 + w2 * x2 + w3 * x3) / sumWeights
        val py = (w1 * y1 + w2 * y2 + w3 * y3) / sumWeights

        return TableResult(
            title = "双点后方交会", columns = listOf("点名", "X(m)", "Y(m)", "观测角"),
            rows = listOf(listOf("P", fc(px), fc(py), "")),
            points = listOf(
                GraphPoint("P", px, py, "calculated"),
                GraphPoint("A", x1, y1, "known"),
                GraphPoint("B", x2, y2, "known"),
                GraphPoint("C", x3, y3, "known")
            )
        )
    }

    /**
     * Shared by calcResection and computed as 1/tan, so an angle whose tangent is zero gives an
     * infinite value.
     */
    private fun cot(angle: Double): Double = 1.0 / tan(angle)

    // ═══════════════════════════════════════════════
    // 10. 距離後方交会計算
    // ═══════════════════════════════════════════════
    fun calcDistResection(data: List<Map<String, String>>): TableResult {
        // Only the first row is read: A, B and C in col0–col5 and their measured distances to P in
        // col6–col8. The arrays start at index 1 so that A=1, B=2 and C=3, and the loop pairs A-B
        // and then B-C.
        val d = data.firstOrNull() ?: return TableResult(
            title = "边长后方交会", columns = listOf("点名", "X(m)", "Y(m)"), rows = emptyList()
        )
        val xa = safeDouble(d["col0"]); val ya = safeDouble(d["col1"])
        val xb = safeDouble(d["col2"]); val yb = safeDouble(d["col3"])
        val xc = safeDouble(d["col4"]); val yc = safeDouble(d["col5"])
        val da = safeDouble(d["col6"]); val db = safeDouble(d["col7"]); val dc = safeDouble(d["col8"])

        // 分别由 A-B、B-C 两组距离求交点，再取平均
        val px = DoubleArray(4); val py = DoubleArray(4)
        val xs = doubleArrayOf(0.0, xa, xb, xc); val ys = doubleArrayOf(0.0, ya, yb, yc)
        val ds = doubleArrayOf(0.0, da, db, dc)
        var solved = 0
        for (i in 1..2) {
            val j = i + 1
            val L = sqrt((xs[j] - xs[i]).pow(2) + (ys[j] - ys[i]).pow(2))
            // A pair is skipped when its two circles cannot meet. Its px and py slots then keep
            // their initial 0.0 and are left out of the average.
            if (ds[i] + ds[j] <= L) {
                continue
            }
            solved++
            val azm = xyToAzimuth(xs[j], ys[j], xs[i], ys[i])
            // u is the distance from point j toward point i to the foot of P on that line, by the
            // law of cosines, and hq is P's offset from that foot. Example: A (0,0), B (6,0) and
            // both distances 5 give L = 6, azimuth B→A = 180° and u = (25 + 36 − 25)/12 = 3. The
            // foot is (3,0) and hq = √(25 − 9) = 4; with a side azimuth of 90° this gives P =
            // (3,4).
            val u = (ds[j].pow(2) + L.pow(2) - ds[i].pow(2)) / (2.0 * L)
            px[i] = xs[j] + cos(azm) * u
            py[i] = ys[j] + sin(azm) * u
            val hq = sqrt(max(0.0, ds[j].pow(2) - u * u))
            // The offset is always taken at azimuth azm − 90°, so each pair picks one of its two
            // circle intersections by this fixed side.
            val axr = azm - PI / 2.0
            px[i] += cos(axr) * hq
            py[i] += sin(axr) * hq
        }
        // max(1, solved) keeps the divisor at least 1, so when no pair is solved the result is (0,
        // 0).
        val x = (px[1] + px[2]) / max(1, solved)
        val y = (py[1] + py[2]) / max(1, solved)

        return TableResult(
            title = "边长后方交会", columns = listOf("点名", "X(m)", "Y(m)"),
            rows = listOf(listOf("P", fc(x), fc(y))),
            points = listOf(
                GraphPoint("P", x, y, "calculated"),
                GraphPoint("A", xa, ya, "known"),
                GraphPoint("B", xb, yb, "known"),
                GraphPoint("C", xc, yc, "known")
            )
        )
    }

    // ═══════════════════════════════════════════════
    // 11. 角度＋距離後方交会計算
    // ═══════════════════════════════════════════════
    fun calcAngleDistResection(data: List<Map<String, String>>): TableResult {
        // Only the first row is read: A and B in col0–col3, distances from P to A and B in col4
        // and col5, and the angle γ at P in col6. An empty table is returned when the distances
        // cannot reach across AB or γ exceeds 180°.
        val d = data.firstOrNull() ?: return TableResult(
            title = "边角后方交会", columns = listOf("点名", "X(m)", "Y(m)"), rows = emptyList()
        )
        val xa = safeDouble(d["col0"]); val ya = safeDouble(d["col1"])
        val xb = safeDouble(d["col2"]); val yb = safeDouble(d["col3"])
        val dA = safeDouble(d["col4"]); val dB = safeDouble(d["col5"])
        val gamma = CurveCalculator.parseDms(d["col6"] ?: "")
        val L = sqrt((xb - xa).pow(2) + (yb - ya).pow(2))
        if (dA + dB < L || gamma > PI) return TableResult(
            title = "边角后方交会", columns = listOf("点名", "X(m)", "Y(m)"), rows = emptyList()
        )
        // By the sine rule, u = sin γ·dB/L is the sine of the angle at A and v the sine of the
        // angle at B. hu and hv are the matching cosines, clamped at 0 so rounding cannot take the
        // root of a negative number.
        val u = sin(gamma) * dB / L
        val v = sin(gamma) * dA / L
        val hu = sqrt(max(0.0, 1.0 - u * u))
        val hv = sqrt(max(0.0, 1.0 - v * v))
        val azm = xyToAzimuth(xa, ya, xb, yb)

        // 分别从 A、B 推算 P，再取平均
        val footAX = xa + cos(azm) * (hu * dA)
        val footAY = ya + sin(azm) * (hu * dA)
        // From A, P lies dA·cos A along AB and dA·sin A to the +90° side. From B, it lies dB·cos B
        // along BA and dB·sin B to the −90° side, which is the same side of the base. The two
        // estimates are then averaged.
        val fromAX = footAX + cos(azm + PI / 2.0) * (u * dA)
        val fromAY = footAY + sin(azm + PI / 2.0) * (u * dA)
        // azm is in [0, 2π), so adding or subtracting π keeps the reversed azimuth in that range.
        val azmB: Double = if (azm < PI) azm + PI else azm - PI
        val footBX = xb + cos(azmB) * (hv * dB)
        val footBY = yb + sin(azmB) * (hv * dB)
        val fromBX = footBX + cos(azmB - PI / 2.0) * (v * dB)
        val fromBY = footBY + sin(azmB - PI / 2.0) * (v * dB)
        val x = (fromAX + fromBX) / 2.0
        val y = (fromAY + fromBY) / 2.0

        return TableResult(
            title = "边角后方交会", columns = listOf("点名", "X(m)", "Y(m)"),
            rows = listOf(listOf("P", fc(x), fc(y))),
            points = listOf(
                GraphPoint("P", x, y, "calculated"),
                GraphPoint("A", xa, ya, "known"),
                GraphPoint("B", xb, yb, "known")
            )
        )
    }

    // ═══════════════════════════════════════════════
    // 12. 多角形面積＋辺長計算
    // ═══════════════════════════════════════════════
    fun calcArea(data: List<Map<String, String>>): TableResult {
        // A row is kept unless both its name and its coordinates are empty, so a named point at
        // (0,0) still counts.
        val points = mutableListOf<NamedPoint>()
        val graphPoints = mutableListOf<GraphPoint>()
        data.forEach { row ->
            val name = row["col0"] ?: ""
            val x = safeDouble(row["col1"]); val y = safeDouble(row["col2"])
            // 点名为空且 X、Y 均为 0 的行跳过
            if (name.isNotBlank() || x != 0.0 || y != 0.0) {
                points.add(NamedPoint(name, x, y))
                graphPoints.add(GraphPoint(name, x, y, "known"))
            }
        }
        // Fewer than three points cannot form a polygon. The table then has no rows, but the
        // collected points are still plotted.
        if (points.size < 3) return TableResult(
            title = "多边形面积", columns = listOf("点名", "X(m)", "Y(m)", "边长(m)"), rows = emptyList(), points = graphPoints
        )

        // Σ xi * (y_{i+1} - y_{i-1})
        var total = 0.0
        // The vertices form a closed ring in input order, with indices wrapping by modulo.
        // Example: the square (0,0), (0,10), (10,10), (10,0) gives terms 0, 0, −100 and −100, a
        // total of −200 and an area of 100. The sign of the total depends on vertex order, hence
        // abs.
        points.forEachIndexed { index, point ->
            total += point.x * (points[(index + 1) % points.size].y - points[(index - 1 + points.size) % points.size].y)
        }
        val area = abs(total / 2.0)
        val rows = mutableListOf<List<String>>()
        // Each row's distance is the edge to the next vertex, so the last row holds the closing
        // edge back to the first.
        points.forEachIndexed { index, point ->
            val next = points[(index + 1) % points.size]
            val distance = sqrt((next.x - point.x).pow(2) + (next.y - point.y).pow(2))
            rows.add(listOf(point.name, fc(point.x), fc(point.y), fd(distance)))
        }
        // In this summary row, the area in m² sits under the X column and the area in hectares
        // (÷10000) under the Y column.
        rows.add(listOf("总面积(m2)", fc(area), "${fc(area / 10000.0)} 公顷", ""))

        return TableResult(
            title = "多边形面积", columns = listOf("点名", "X(m)", "Y(m)", "边长(m)"),
            rows = rows, points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // 13. 図幅計算
    // 1:100万=4度×6度, 1:50万=2度×3度, ...
    // ═══════════════════════════════════════════════
    fun calcMapSheetGeo(data: List<Map<String, String>>, params: Map<String, String>): TableResult {
        // param_0 names the scale. An unknown scale falls back to the 1:1万 spans, while the table
        // and summary still echo the given text.
        val scale = params["param_0"] ?: "1:1万"
        // 比例尺 → (纬差, 经差)，单位为度
        val scaleTable = mapOf(
            "1:100万" to (4.0 to 6.0),
            "1:50万" to (2.0 to 3.0),
            "1:25万" to (1.0 to 1.5),
            "1:10万" to (0.3333 to 0.5),
            "1:5万" to (0.1667 to 0.25),
            "1:2.5万" to (0.0833 to 0.125),
            "1:1万" to (0.04167 to 0.0625),
            "1:5千" to (0.02083 to 0.03125),
            "1:5000" to (0.02083 to 0.03125)
        )
        // The !! cannot fail because the 1:1万 key is in the literal table above.
        val sheetSize = scaleTable[scale] ?: scaleTable["1:1万"]!!

        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()

        data.forEachIndexed { i, row ->
            val name = row["col0"] ?: "P${i + 1}"
            val latRaw = row["col1"] ?: ""
            val lonRaw = row["col2"] ?: ""
            // 两个坐标均有效时才计算图幅号
            var sheetNo = ""
            // parseMapCoord returns 0.0 for unreadable text, so a coordinate that is 0 or
            // unreadable leaves the sheet number blank.
            val lat = parseMapCoord(latRaw)
            val lon = parseMapCoord(lonRaw)
            if (abs(lat) > 0 && abs(lon) > 0) {
                // 图幅号格式　例: 001-002
                val sheetRow = (abs(lat) / sheetSize.first).toInt() + 1
                // Rows and columns count whole spans from zero and are then made 1-based. At 1:1万,
                // lat 39.9 → (39.9/0.04167).toInt() + 1 = 958 and lon 116.4 →
                // (116.4/0.0625).toInt() + 1 = 1863, giving 958-1863. %03d pads but never cuts.
                // Latitude uses its absolute value, while longitude keeps its sign.
                val col = (lon / sheetSize.second).toInt() + 1
                sheetNo = "%03d-%03d".format(sheetRow, col)
            }
            rows.add(listOf(name, latRaw, lonRaw, sheetNo, scale))
            // The plot point uses latitude as x and longitude as y, both in degrees; rows with
            // unreadable coordinates plot at 0.
            graphPoints.add(GraphPoint(name, lat, lon, "known"))
        }

        return TableResult(
            title = "图幅计算成果表",
            columns = listOf("编号", "X(m)", "Y(m)", "图幅号", "比例尺"),
            rows = rows,
            summary = if (rows.isNotEmpty()) listOf(
                "比例尺" to scale,
                "分幅间距" to "${fc(sheetSize.first)}° × ${fc(sheetSize.second)}°"
            ) else emptyList(),
            points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // 14. 碎部点計算
    // ═══════════════════════════════════════════════
    fun calcDetailSurvey(data: List<Map<String, String>>): TableResult {
        // 测站行设定测站和定向，后续碎部点行沿用最近的测站
        val rows = mutableListOf<List<String>>()
        val graphPoints = mutableListOf<GraphPoint>()

        // All five stay null until the first station row, so detail rows before it fail the
        // else-if check and are dropped. They are locals captured by the forEach lambda, so Kotlin
        // cannot smart-cast them after that check, and the reads use !!.
        var stationX: Double? = null
        var stationY: Double? = null
        var stationZ: Double? = null
        var stationHi: Double? = null
        var azStation: Double? = null

        data.forEach { row ->
            val stationName = row["col0"]?.trim() ?: ""
            if (stationName.isNotEmpty()) {
                // 测站数据
                stationX = safeDouble(row["col1"])
                stationY = safeDouble(row["col2"])
                stationZ = safeDouble(row["col3"])
                stationHi = safeDouble(row["col4"])
                // col7 and col8 give the orientation point. Its azimuth from the station becomes
                // the zero direction for the detail rows that follow.
                val dirX = safeDouble(row["col7"])
                val dirY = safeDouble(row["col8"])
                // 由测站和方向点计算定向方位角
                azStation = xyToAzimuth(stationX!!, stationY!!, dirX, dirY)
                graphPoints.add(GraphPoint(stationName, stationX!!, stationY!!, "known"))
                // The orientation point is labelled from col6, which falls back to the default
                // only when the cell is absent, not when it is blank.
                val dirName = row["col6"] ?: "方向点"
                graphPoints.add(GraphPoint(dirName, dirX, dirY, "known"))
            } else if (stationX != null && stationY != null && stationZ != null && stationHi != null && azStation != null) {
                // 碎部点数据
                val vAngle = CurveCalculator.parseDms(row["col10"] ?: "")
                val slopeDist = safeDouble(row["col11"])
                val reflH = safeDouble(row["col12"])
                val surveyH = safeDouble(row["col5"])
                // The col10 angle is added to the orientation azimuth as a horizontal direction,
                // and the col11 distance is applied directly in plan. Example: station (0,0),
                // orientation 0°, angle 90° and distance 10 give (0, 10).
                val dirAngle = azStation!! + vAngle
                val px = stationX!! + slopeDist * cos(dirAngle)
                val py = stationY!! + slopeDist * sin(dirAngle)
                // The height is the station height plus the instrument height plus col12, minus
                // col5. The table shows it with four decimals via fe and echoes col5 in the last
                // column.
                val pz = stationZ!! + stationHi!! + reflH - surveyH

                val pointName = row["col9"] ?: ""
                rows.add(listOf(pointName, fc(px), fc(py), fe(pz), fc(surveyH)))
                graphPoints.add(GraphPoint(pointName, px, py, "calculated"))
            }
        }

        return TableResult(
            title = "碎部点计算成果表",
            columns = listOf("点名", "X(m)", "Y(m)", "H(m)", "觇标高(m)"),
            rows = rows, points = graphPoints
        )
    }

    // ═══════════════════════════════════════════════
    // ヘルパー関数群
    // ═══════════════════════════════════════════════

    /** 楕円体パラメータ（長半径 a、扁平率 f）。 */
    data class Ellipsoid(val a: Double, val f: Double)

    /**
     * Maps an ellipsoid name to its semi-major axis and flattening; any other name gets the same
     * values as WGS84.
     */
    fun ellipsoidParams(name: String): Ellipsoid = when (name) {
        "WGS84"   -> Ellipsoid(6378137.0, 0.0033528106647474805)
        "北京54"  -> Ellipsoid(6378245.0, 0.003352329869259135)
        "北京80"  -> Ellipsoid(6378140.0, 0.0033528131778969143)
        else      -> Ellipsoid(6378137.0, 0.0033528106647474805)
    }

    /** 高斯正算: (B, L)（度）→ (X, Y)，l0 为中央子午线（弧度） */
    fun blToXY(bDeg: Double, lDeg: Double, l0: Double, is500: Boolean, a: Double, f: Double): Pair<Double, Double> {
        // Applies the Gauss-Krüger projection as a series. e2 is the first eccentricity squared
        // from f, ee the second, N the prime-vertical radius, and dl the longitude difference from
        // the central meridian scaled by cos B. For WGS84, e2 = 2f − f² ≈ 0.006694.
        val bRad = bDeg * PI / 180.0
        val e2 = 2.0 * f - f * f
        val ee = e2 / (1.0 - e2)
        val cosB = cos(bRad); val sinB = sin(bRad)
        val N = a / sqrt(1.0 - e2 * sinB * sinB)
        val t = tan(bRad); val t2 = t * t
        val eta2 = ee * cosB * cosB
        val dl = (lDeg * PI / 180.0 - l0) * cosB

        // 子午线弧长
        val m1 = (1.0 - e2 / 4.0 - 3.0 * e2 * e2 / 64.0 - 5.0 * e2 * e2 * e2 / 256.0) * bRad
        // m1–m4 are the series coefficients of the meridian arc, so dBig is the arc length from
        // the equator to latitude B. X is that arc plus the even powers of dl, and Y holds the odd
        // powers.
        val m2 = 3.0 * e2 / 8.0 + 3.0 * e2 * e2 / 32.0 + 45.0 * e2 * e2 * e2 / 1024.0
        val m3 = 15.0 * e2 * e2 / 256.0 + 45.0 * e2 * e2 * e2 / 1024.0
        val m4 = 35.0 * e2 * e2 * e2 / 3072.0
        val dBig = a * (m1 - m2 * sin(2 * bRad) + m3 * sin(4 * bRad) - m4 * sin(6 * bRad))

        val xAbs = dBig + t * N * (
            dl * dl / 2.0 +
                (5.0 - t2 + 9.0 * eta2 + 4.0 * eta2 * eta2) * dl.pow(4) / 24.0 +
                (61.0 - 58.0 * t2 + t2 * t2 + 600.0 * eta2 - 330.0 * ee) * dl.pow(6) / 720.0
            )
        val yAbs = N * (
            dl +
                (1.0 - t2 + eta2) * dl.pow(3) / 6.0 +
                (5.0 - 18.0 * t2 + t2 * t2 + 72.0 * eta2 - 58.0 * ee) * dl.pow(5) / 120.0
            )
        // Y 加 500 km 假东距
        // The 500 km false easting keeps Y positive west of the central meridian.
        val y = if (is500) yAbs + 500000.0 else yAbs
        // X is returned unchanged and only Y is shifted. For example, B = 0 on the central
        // meridian gives (0, 0), or (0, 500000) with the flag.
        return xAbs to y
    }

    /** 高斯反算: (X, Y) → (B, L)（度），l0 为中央子午线（弧度） */
    fun xyToBL(x: Double, y: Double, l0: Double, is500: Boolean, a: Double, f: Double): Pair<Double, Double> {
        // 去除 500 km 假东距
        val yAbs = if (is500) y - 500000.0 else y
        // Reverses blToXY with the same e2 and arc coefficients. Both must be given the same a, f,
        // central meridian and false-easting flag for a round trip to land near the start.
        val e2 = 2.0 * f - f * f
        val ep2 = e2 / (1.0 - e2)
        val m0 = 1.0 - e2 / 4.0 - 3.0 * e2 * e2 / 64.0 - 5.0 * e2 * e2 * e2 / 256.0

        // 底点纬度迭代初值
        var bf1 = x / (a * m0)
        // Finds the footpoint latitude. Starting from x over the arc scale, ten fixed steps each
        // correct bf1 by the difference between x and the arc length at bf1, with no convergence
        // test.
        repeat(10) {
            val m1 = m0 * bf1 - (3.0 * e2 / 8.0 + 3.0 * e2 * e2 / 32.0 + 45.0 * e2 * e2 * e2 / 1024.0) * sin(2 * bf1) +
                (15.0 * e2 * e2 / 256.0 + 45.0 * e2 * e2 * e2 / 1024.0) * sin(4 * bf1) -
                (35.0 * e2 * e2 * e2 / 3072.0) * sin(6 * bf1)
            val d1 = a * m1
            val w = sqrt(1.0 - e2 * sin(bf1) * sin(bf1))
            bf1 += (x - d1) * (1.0 - e2) / (a * (1.0 - e2) / w.pow(3) * w * w)
        }
        // From the footpoint latitude, c1, t1, n1 and m1 feed the latitude and longitude series in
        // d = Y/N.
        val c1 = ep2 * cos(bf1) * cos(bf1)
        val t1 = tan(bf1) * tan(bf1)
        val f1 = 1.0 - e2 * sin(bf1) * sin(bf1)
        val n1 = a / sqrt(f1)
        val m1 = (1.0 - e2) * a / sqrt(f1 * f1 * f1)
        val d = yAbs / n1
        val d2 = d * d
        val d3 = d2 * d
        val d4 = d3 * d
        val lat = bf1 - (n1 * tan(bf1) / m1) * (
            d2 / 2.0 - (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1 * c1 - 9.0 * ep2) * d4 / 24.0 +
                (61.0 + 90.0 * t1 + 298.0 * c1 + 45.0 * t1 * t1 - 252.0 * ep2 - 3.0 * c1 * c1) * d.pow(6) / 720.0
            )
        val lon = d - (1.0 + 2.0 * t1 + c1) * d3 / 6.0 +
            (5.0 - 2.0 * c1 + 28.0 * t1 - 3.0 * c1 * c1 + 8.0 * ep2 + 24.0 * t1 * t1) * d2 * d3 / 120.0
        // The series gives the longitude difference times the cosine of the footpoint latitude, so
        // dividing by cos bf1 recovers the difference. The central meridian, converted from
        // radians to degrees, is then added, and both results are in degrees.
        val lon0 = lon / cos(bf1)
        return (lat * 180.0 / PI) to (lon0 * 180.0 / PI + 180.0 * l0 / PI)
    }

    /**
     * Gives the azimuth from point 1 to point 2, measured from the +X axis toward +Y and moved
     * into [0, 2π). Example: (0,0) to (0,−1) gives atan2(−1, 0) = −π/2, which is returned as 3π/2.
     */
    private fun xyToAzimuth(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        var az = atan2(y2 - y1, x2 - x1)
        if (az < 0) az += 2.0 * PI
        return az
    }

    private fun angleAt(x1: Double, y1: Double, xv: Double, yv: Double, x2: Double, y2: Double): Double {
        // 以 (xv, yv) 为顶点的夹角
        val ux = x1 - xv; val uy = y1 - yv
        val vx = x2 - xv; val vy = y2 - yv
        val dot = ux * vx + uy * vy
        val cross = sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy)
        // A zero-length side leaves the angle undefined, so 0 is returned. The ratio is clamped to
        // [−1, 1] because rounding can push it slightly past that range, where acos would return
        // NaN.
        if (cross <= 0.0) return 0.0
        return acos((dot / cross).coerceIn(-1.0, 1.0))
    }

    private fun parseMapCoord(value: String): Double {
        // 十进制度，或 度.分秒 / 度.分 形式
        val trimmed = value.trim()
        // Text that parses as a number below 360 in magnitude is taken as decimal degrees
        // unchanged, so 116.3025 yields 116.3025; the dotted forms are reached only otherwise.
        // 116.30.25 reads 30 minutes, giving 116.5, and 116.3025.5 reads 30 minutes and 25
        // seconds, giving about 116.5069. Minute parts of one or three characters, and every
        // failed parse, yield 0.0.
        trimmed.toDoubleOrNull()?.let { if (abs(it) < 360) return it }
        val parts = trimmed.split(".")
        if (parts.size >= 2) {
            val deg = parts[0].toIntOrNull() ?: return 0.0
            val minStr = parts[1]
            if (minStr.length >= 4) {
                val min = minStr.take(2).toIntOrNull() ?: return 0.0
                val sec = minStr.drop(2).toDoubleOrNull() ?: return 0.0
                return deg + min / 60.0 + sec / 3600.0
            } else if (minStr.length == 2) {
                val min = minStr.toIntOrNull() ?: return 0.0
                return deg + min / 60.0
            }
        }
        return 0.0
    }

    /**
     * fc gives 3 decimals for coordinates and sheet spans, fd 2 for distances and fe 4 for heights.
     */
    private fun fc(v: Double) = "%.3f".format(v)
    private fun fd(v: Double) = "%.2f".format(v)
    private fun fe(v: Double) = "%.4f".format(v)
    /**
     * Null, blank or non-numeric text becomes 0.0, which is why several calculators treat a 0 as
     * an empty cell.
     */
    private fun safeDouble(s: String?) = s?.trim()?.toDoubleOrNull() ?: 0.0

    /**
     * A polygon vertex for calcArea, keeping its name for the table.
     */
    private data class NamedPoint(val name: String, val x: Double, val y: Double)
}
