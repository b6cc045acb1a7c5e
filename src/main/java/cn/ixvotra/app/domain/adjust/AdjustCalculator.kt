/*
 * Adjusts survey traverses and levelling lines given as rows of text and returns a result table
 * plus points for plotting. For a traverse, the start azimuth comes from the first two known
 * points. Leg azimuths are then carried forward from the observed left angles. The angular closure
 * is spread over those azimuths, and the coordinate closure over the points by cumulative leg
 * length. Levelling sums the height differences, finds the closure in millimetres and spreads it
 * by distance. Angles are held in radians between parsing and printing, and bad input comes back
 * as a one-cell message table instead of an exception.
 */
package cn.ixvotra.app.domain.adjust

import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 平差计算引擎。
 *
 *  - 导线平差（附合 accord / 闭合 close / 支导线 branch / 不定向 undefined）
 *  - 水准平差（附合 accord / 闭合 close / 支水准 branch）
 *
 * 角度统一处理为「弧度」。导线起算方位角由起点两点的坐标反算得到；观测角按序累加得到各边
 * 方位角；然后按导线边距逐点 X+=L·cos(α)、Y+=L·sin(α) 推算坐标；最后计算角度闭合差 fb、
 * 坐标闭合差 fx、fy、全长闭合差与相对闭合差 K（导线）；水准计算高差闭合差 fh 与每公里高差
 * 中误差。
 *
 * 返回 [AdjustResult]（含 [TableResult] 与可上图的已知/推算点）。
 */
object AdjustCalculator {

    /** 单行导线原始数据 */
    data class TraverseRow(
        val name: String = "",
        val coordX: String = "",
        val coordY: String = "",
        val angle: String = "",      // 角度：支持 "DD°MM′SS″"、"DD MM SS.S" 或 "D.MMSS"
        val distance: String = "",   // 距离(m)
    )

    /** 单行水准原始数据 */
    data class LevelRow(
        val name: String = "",
        val elevation: String = "",
        val heightDiff: String = "",
        val distance: String = "",
    )

    /**
     * Carries the same point list twice, inside the table and on its own; results built by error
     * leave it empty.
     */
    data class AdjustResult(
        val table: TableResult,
        val points: List<GraphPoint> = emptyList(),
    )

    /**
     * Arc seconds per radian (180·3600/π); multiplying a radian closure by it gives seconds, e.g.
     * fb = 1e-5 rad prints as 2.063″.
     */
    private const val RHO: Double = 206264.806247

    // ---------------- 导线 ----------------

    fun calcTraverse(rows: List<TraverseRow>, mode: String): AdjustResult {
        // The undefined mode is sent on before the size check, since calcNoWayTraverse accepts as
        // few as three rows.
        if (mode == "undefined") return calcNoWayTraverse(rows)
        val n = rows.size
        // At least four rows are needed: rows 0 and 1 give the start and orientation points, and
        // the last two rows give the end side.
        if (n <= 3) return error("导线计算", "数据不足")

        // 起点：两点
        val (kx1, ky1) = traverseXy(rows, 0)
        val (kx2, ky2) = traverseXy(rows, 1)
        // 终点及其前一点
        val lastIdx = n - 1
        val prevIdx = n - 2
        // Blank or non-numeric coordinates come back as null, which each mode checks below.
        val (lastX, lastY) = traverseXy(rows, lastIdx)
        val (prevX, prevY) = traverseXy(rows, prevIdx)
        // Missing end coordinates default to 0.0; accord then returns an error, and close and
        // branch overwrite them with the start point.
        var endX = lastX ?: 0.0
        var endY = lastY ?: 0.0
        val beginAz: Double
        val endAz: Double?
        val fixX: Double?
        val fixY: Double?
        if (mode == "accord") {
            if (kx1 == null || ky1 == null || kx2 == null || ky2 == null) {
                return error("附合导线平差", "起点或定向点坐标缺失")
            }
            if (lastX == null || lastY == null) return error("附合导线平差", "终点坐标缺失")
            beginAz = xyToAzimuth(kx1, ky1, kx2, ky2)
            // 附合：终边方位角由终点前一点与终点坐标反算
            endAz = if (prevX != null && prevY != null) xyToAzimuth(prevX, prevY, lastX, lastY) else null
            // The row before the end becomes the fixed point compared against the propagated
            // coordinates.
            fixX = prevX
            fixY = prevY
        } else {
            if (kx1 == null || ky1 == null || kx2 == null || ky2 == null) {
                return error("导线计算", "已知点坐标缺失")
            }
            beginAz = xyToAzimuth(kx1, ky1, kx2, ky2)
            // 闭合/支导线：终边方位角 = 起始方位角 + 180°
            var backAz = beginAz + Math.PI
            if (backAz < 0) backAz += 2 * Math.PI
            if (backAz > 2 * Math.PI) backAz -= 2 * Math.PI
            if (abs(backAz - 2 * Math.PI) < 1e-10) backAz = 0.0
            endAz = backAz
            // 闭合：终点即起点
            endX = kx1
            endY = ky1
            fixX = kx2
            fixY = ky2
        }

        // 角、距离序列
        val angles = (1 until n).map { dmsToRad(rows[it].angle.trim().ifEmpty { "0" }) }
        val distances = (1 until n).map { rows[it].distance.toDoubleOrNull() ?: 0.0 }

        // Number of azimuths to propagate: with 6 rows, accord and branch give 4 and close gives
        // 5.
        val segs = if (mode == "accord" || mode == "branch") n - 2 else n - 1
        // ---------- 计算各边方位角 ----------
        val dirs = DoubleArray(segs + 1)
        for (j in 0 until segs) {
            // Left-angle rule: next azimuth = previous + angle ± 180°, wrapped below 2π. E.g. 30°
            // + 200° = 230° becomes 50°, while 30° + 100° = 130° becomes 310°.
            dirs[j] = (if (j == 0) beginAz else dirs[j - 1]) + angles[j]
            dirs[j] = if (dirs[j] >= Math.PI) dirs[j] - Math.PI else dirs[j] + Math.PI
            if (dirs[j] >= 2 * Math.PI) dirs[j] -= 2 * Math.PI
        }
        // 1e31 marks an angular closure that was never computed (branch); the table tests abs(fb)
        // < 1e30 and leaves the correction columns blank otherwise.
        var fb = 1e31
        if (mode != "branch") {
            // 终边方位角未知时，由推算坐标反算
            val shouldAz = endAz ?: run {
                var cx: Double = kx2
                var cy: Double = ky2
                var legAz = beginAz
                for (j in 0 until segs) {
                    if (j == 0) legAz = beginAz
                    legAz = legAz + angles[j]
                    legAz = if (legAz >= Math.PI) legAz - Math.PI else legAz + Math.PI
                    if (legAz >= 2 * Math.PI) legAz -= 2 * Math.PI
                    if (j < segs - 1) {
                        cx += distances[j] * cos(legAz)
                        cy += distances[j] * sin(legAz)
                    }
                }
                val az = xyToAzimuth(cx, cy, endX, endY)
                dirs[segs - 1] = az
                az
            }
            // 角度闭合差按角数平均分配
            fb = dirs[segs - 1] - shouldAz
            // Wrapped into [−π, π] so a closure near 360° reads as a small signed value.
            if (fb > Math.PI) fb -= 2 * Math.PI
            if (fb < -Math.PI) fb += 2 * Math.PI
            // Each azimuth carries the errors of every angle before it, so azimuth j takes
            // (j+1)/segs of fb; with segs = 4 and fb = 8″ the shifts are 2″, 4″, 6″ and 8″, and
            // the last azimuth lands on shouldAz.
            for (j in 0 until segs) {
                dirs[j] -= (j + 1) * fb / segs
            }
        }

        // ---------- 坐标闭合差计算 ----------
        val xs = DoubleArray(segs + 2)
        val ys = DoubleArray(segs + 2)
        xs[0] = kx1; ys[0] = ky1
        xs[1] = kx2; ys[1] = ky2
        if (mode != "branch") {
            xs[segs] = fixX ?: endX
            ys[segs] = fixY ?: endY
            xs[segs + 1] = endX; ys[segs + 1] = endY
        }
        var fullDist = 0.0
        // Non-branch modes propagate one leg fewer, the last azimuth only orienting the closing
        // side; fullDist sums just the propagated legs.
        val straightCnt = if (mode != "branch") segs - 1 else segs
        for (j in 0 until straightCnt) {
            xs[j + 2] = xs[j + 1] + distances[j] * cos(dirs[j])
            ys[j + 2] = ys[j + 1] + distances[j] * sin(dirs[j])
            fullDist += distances[j]
        }
        val fx: Double
        val fy: Double
        // Closure is propagated minus known. Accord compares slot segs with the row before the
        // end, or slot straightCnt with the end point when that row lacks coordinates. Close
        // compares slot segs with the orientation point, and branch has no closure.
        if (mode == "accord") {
            if (prevX != null && prevY != null) {
                fx = xs[segs] - prevX
                fy = ys[segs] - prevY
            } else {
                fx = xs[straightCnt] - endX
                fy = ys[straightCnt] - endY
            }
        } else if (mode == "close") {
            fx = xs[segs] - kx2
            fy = ys[segs] - ky2
        } else {
            fx = 0.0; fy = 0.0
        }
        val fAll = sqrt(fx * fx + fy * fy)
        // Relative closure as fullDist/fAll; 0.1 mm or less gives infinity. E.g. 1000 m with fAll
        // = 0.05 m gives 20000, printed as 1:20000.000.
        val k = if (fAll > 0.0001) fullDist / fAll else Double.POSITIVE_INFINITY
        // 坐标闭合差按边长比例分配（支导线不分配）
        if (mode != "branch") {
            // Corrections grow with cumulative length, so the last propagated point takes the
            // whole closure; legs of 100, 200 and 100 m with fx = 0.04 m shift the points by 0.01,
            // 0.03 and 0.04 m.
            if (fullDist > 0) {
                var accD = 0.0
                for (j in 0 until straightCnt) {
                    accD += distances[j]
                    xs[j + 2] -= (accD / fullDist) * fx
                    ys[j + 2] -= (accD / fullDist) * fy
                }
            }
        }

        // ---------- 组装表格 ----------
        val headers = listOf("点名", "观测角左角(°′″)", "改正数(s)", "方位角平差后(°′″)",
            "观测边长(m)", "改正数(m)", "边长平差值(m)", "X(m)", "Y(m)")
        val tableData = mutableListOf<MutableList<String>>()
        // One table row per coordinate slot; row j takes its name from input row j.
        for (j in 0 until (segs + 2)) {
            val row = MutableList(9) { "" }
            row[0] = rows.getOrNull(j)?.name?.trim().orEmpty()
            // The first row holds only the start coordinates.
            if (j == 0) {
                row[7] = formatNumber(xs[j]); row[8] = formatNumber(ys[j])
                tableData.add(row); continue
            }
            // The closing row shows the known end point; for close it repeats the first point's
            // name, since the loop ends where it began.
            if (j == segs + 1 && mode != "branch") {
                row[0] = if (mode == "close") rows.first().name.trim()
                else rows.getOrNull(j)?.name?.trim().orEmpty()
                row[7] = formatNumber(endX); row[8] = formatNumber(endY)
                tableData.add(row); continue
            }
            row[7] = formatNumber(xs[j]); row[8] = formatNumber(ys[j])
            // Skips branch's extra last row. The observed angle is reparsed into the table's own
            // format, and every angle gets the same correction, −fb in seconds divided by segs,
            // blank for branch.
            if (j < segs + 1) {
                val angText = rows.getOrNull(j)?.angle?.trim().orEmpty()
                if (angText.isNotEmpty()) row[1] = radToDmsText(dmsToRad(angText))
                row[2] = if (abs(fb) < 1e30) formatNumber((-fb * RHO) / segs) else ""
            }
            // Leg j−1 runs from slot j to slot j+1, so its observed length is distances[j − 1];
            // the adjusted length comes from adjusted coordinates, and the correction is their
            // difference, blank for branch.
            if (j < segs) {
                row[4] = formatDistance(distances[j - 1])
                val seg = sqrt((xs[j] - xs[j + 1]).pow(2) + (ys[j] - ys[j + 1]).pow(2))
                row[6] = formatNumber(seg)
                row[5] = if (abs(fb) < 1e30) formatNumber(seg - distances[j - 1]) else ""
            }
            tableData.add(row)
        }
        // 每行方位角（按平差后坐标反算）
        for (j in 0 until tableData.size - 1) {
            val az = xyToAzimuth(xs[j], ys[j], xs[j + 1], ys[j + 1])
            tableData[j][3] = radToDmsText(az)
        }

        val summary: List<Pair<String, String>>
        if (mode != "branch") {
            // Values of 999999 or more, infinity included, print as ∞.
            val ratio = if (k < 999999) "1:" + String.format(Locale.ROOT, "%.3f", k) else "∞"
            summary = listOf(
                "角度闭合差" to (formatNumber(fb * RHO) + "″"),
                "纵坐标差fx" to (formatNumber(fx) + "m"),
                "横坐标差fy" to (formatNumber(fy) + "m"),
                "全长闭合差" to (formatNumber(fAll) + "m"),
                "相对闭合差" to ratio,
                "导线全长" to (formatNumber(fullDist) + "m"),
            )
        } else {
            summary = emptyList()
        }

        val title = when (mode) {
            "accord" -> "附合导线平差计算成果表"
            "close" -> "闭合导线平差计算成果表"
            "branch" -> "支导线平差计算成果表"
            else -> "导线计算成果表"
        }
        // Table rows past the input rows (the repeated start in close mode) are not plotted; a
        // point counts as calculated only when both its input coordinates were blank.
        val pts = tableData.mapIndexedNotNull { idx, row ->
            val x = row[7].toDoubleOrNull()
            val y = row[8].toDoubleOrNull()
            if (x != null && y != null && idx < rows.size) {
                val isCalculated = rows[idx].coordX.isBlank() && rows[idx].coordY.isBlank()
                GraphPoint(row[0], x, y, if (isCalculated) "calculated" else "known")
            } else null
        }
        return AdjustResult(TableResult(title, headers, tableData, summary, pts), pts)
    }

    /**
     * Reads row i's coordinates; blank or non-numeric text gives null.
     */
    private fun traverseXy(rows: List<TraverseRow>, i: Int): Pair<Double?, Double?> {
        val r = rows[i]
        return Pair(r.coordX.toDoubleOrNull(), r.coordY.toDoubleOrNull())
    }

    /** 不定向导线计算 */
    private fun calcNoWayTraverse(rows: List<TraverseRow>): AdjustResult {
        val n = rows.size
        // Only the first row must have coordinates here; the last row's are optional.
        if (n < 3) return error("不定向导线计算", "数据不足")
        val bx = rows.first().coordX.toDoubleOrNull() ?: return error("不定向导线计算", "起点坐标缺失")
        val by = rows.first().coordY.toDoubleOrNull() ?: return error("不定向导线计算", "起点坐标缺失")
        val ex = rows.last().coordX.toDoubleOrNull()
        val ey = rows.last().coordY.toDoubleOrNull()
        // Unlike calcTraverse, angles[j] and distances[j] come from row j itself, so the last
        // row's angle and distance are never read.
        val angles = (1 until n).map { dmsToRad(rows[it - 1].angle.trim().ifEmpty { "0" }) }
        val distances = (1 until n).map { rows[it - 1].distance.toDoubleOrNull() ?: 0.0 }
        val segs = n - 1
        // With a known end point, the start azimuth is the start-to-end direction; otherwise π is
        // used.
        val startAz = if (ex != null && ey != null) xyToAzimuth(bx, by, ex, ey) else Math.PI
        val dirs = DoubleArray(n)
        for (j in 0 until segs) {
            dirs[j] = (if (j == 0) startAz else dirs[j - 1]) + angles[j]
            dirs[j] = if (dirs[j] > Math.PI) dirs[j] - Math.PI else dirs[j] + Math.PI
            if (dirs[j] > 2 * Math.PI) dirs[j] -= 2 * Math.PI
        }
        val xs = DoubleArray(n); val ys = DoubleArray(n)
        xs[0] = bx; ys[0] = by
        xs[1] = xs[0] + distances[0] * cos(dirs[0]); ys[1] = ys[0] + distances[0] * sin(dirs[0])
        // The first leg counts in the length too, as it does in the distribution below.
        var alldist = distances[0]
        for (j in 1 until segs) {
            xs[j + 1] = xs[j] + distances[j] * cos(dirs[j])
            ys[j + 1] = ys[j] + distances[j] * sin(dirs[j])
            alldist += distances[j]
        }
        // Without a known end point, every closure value stays zero, so nothing is corrected and k
        // prints as 0.000.
        var fx = 0.0; var fy = 0.0; var fAll = 0.0; var k = 0.0
        if (ex != null && ey != null) {
            fx = xs[segs] - ex; fy = ys[segs] - ey
            fAll = sqrt(fx * fx + fy * fy)
            k = if (fAll > 0.0001) alldist / fAll else Double.POSITIVE_INFINITY
        }
        // Cumulative-length spreading as in calcTraverse, with the start fixed and slot segs
        // taking the whole closure; it runs only when fx is nonzero.
        if (alldist > 0 && fx != 0.0) {
            var accD = 0.0
            for (j in 0 until segs) {
                accD += distances[j]
                xs[j + 1] -= (accD / alldist) * fx
                ys[j + 1] -= (accD / alldist) * fy
            }
        }
        val headers = listOf("点名", "观测角左角(°′″)", "改正数(s)", "方位角平差后(°′″)",
            "观测边长(m)", "改正数(m)", "边长平差值(m)", "X(m)", "Y(m)")
        val rowsTable = mutableListOf<MutableList<String>>()
        // Row j shows the angle and distance read from row j − 1, the leg that reaches point j;
        // distance columns stay blank unless that distance is positive.
        for (j in 0 until n) {
            val row = MutableList(9) { "" }
            row[0] = rows.getOrNull(j)?.name?.trim().orEmpty()
            row[7] = formatNumber(xs[j]); row[8] = formatNumber(ys[j])
            if (j >= 1) {
                val a = rows.getOrNull(j - 1)?.angle?.trim().orEmpty()
                if (a.isNotEmpty()) row[1] = radToDmsText(dmsToRad(a))
                if (j - 1 < distances.size && distances[j - 1] > 0) {
                    row[4] = formatDistance(distances[j - 1])
                    val seg = sqrt((xs[j] - xs[j - 1]).pow(2) + (ys[j] - ys[j - 1]).pow(2))
                    row[6] = formatNumber(seg); row[5] = formatNumber(seg - distances[j - 1])
                }
            }
            rowsTable.add(row)
        }
        // Azimuths are taken from the coordinates parsed back from their three-decimal text.
        for (j in 0 until rowsTable.size - 1) {
            val x1 = rowsTable[j][7].toDoubleOrNull(); val y1 = rowsTable[j][8].toDoubleOrNull()
            val x2 = rowsTable[j + 1][7].toDoubleOrNull(); val y2 = rowsTable[j + 1][8].toDoubleOrNull()
            if (x1 != null && y1 != null && x2 != null && y2 != null) {
                rowsTable[j][3] = radToDmsText(xyToAzimuth(x1, y1, x2, y2))
            }
        }
        val summary = listOf(
            "纵坐标差fx" to (formatNumber(fx) + "m"),
            "横坐标差fy" to (formatNumber(fy) + "m"),
            "全长闭合差" to (formatNumber(fAll) + "m"),
            "相对闭合差" to (if (k < 999999) formatNumber(k) else "∞"),
            "导线全长" to (formatNumber(alldist) + "m"),
        )
        val pts = rowsTable.mapIndexedNotNull { i, r ->
            val x = r[7].toDoubleOrNull(); val y = r[8].toDoubleOrNull()
            if (x != null && y != null && i < rows.size) {
                val isCalc = rows[i].coordX.isBlank() && rows[i].coordY.isBlank()
                GraphPoint(r[0], x, y, if (isCalc) "calculated" else "known")
            } else null
        }
        return AdjustResult(TableResult("不定向导线计算成果表", headers, rowsTable, summary, pts), pts)
    }

    // ---------------- 水准 ----------------

    fun calcLevel(rows: List<LevelRow>, mode: String): AdjustResult {
        // Drops rows with no name and no numeric field, so empty lines do not count; blank numbers
        // in the remaining rows become 0.0.
        val cleaned = rows.filter { !(it.name.isBlank() && it.elevation.toDoubleOrNull() == null && it.heightDiff.toDoubleOrNull() == null && it.distance.toDoubleOrNull() == null) }
        if (cleaned.isEmpty()) return error("水准计算", "数据不足")
        val names = cleaned.map { it.name.trim() }
        val height = cleaned.map { it.elevation.toDoubleOrNull() ?: 0.0 }
        // 高差来自 heightDiff 列
        val hc = cleaned.map { it.heightDiff.toDoubleOrNull() ?: 0.0 }
        val dist = cleaned.map { it.distance.toDoubleOrNull() ?: 0.0 }

        val fh: Double
        var start = if (height.isNotEmpty()) height.first() else 0.0
        // An elevation of 0.0, typed or defaulted from blank, is treated as unknown, so the first
        // row needs a nonzero elevation.
        if (height.isNotEmpty() && start == 0.0) return error("水准计算", "起点高程未知")
        if (mode == "accord" && height.isNotEmpty() && height.last() == 0.0)
            return error("水准计算", "终点高程未知")

        // Closure in mm from the sum of every row's height difference, row 0 included: accord
        // compares start + Σh with the end elevation, and close expects Σh = 0. E.g. Σh = 1.254 m
        // from 100.000 to 101.248 gives fh = 6 mm.
        val sf = hc.sum()
        if (mode == "accord" && height.isNotEmpty()) fh = (sf + start - height.last()) * 1000.0
        else if (mode == "close") fh = sf * 1000.0
        else fh = 0.0

        val sdist = dist.filter { it > 0.0 }.sum()
        // Per-kilometre error is |fh| divided by √(length in km), e.g. fh = 12 mm over 4000 m
        // gives 12/2 = 6 mm; zero for branch or without distances.
        val mu = if (sdist > 0 && mode != "branch") abs(fh) / sqrt(sdist / 1000.0) else 0.0

        val resultRows = mutableListOf<List<String>>()
        // E.g. fh = 6 mm, with row 0 at no distance and legs of 100 and 200 m (sdist 300 m),
        // lowers the first leg by 2 mm and the second by 4 mm, removing all 6 mm by the last row.
        for (i in cleaned.indices) {
            // Row 0 keeps the start elevation, and its height difference is never added. Each
            // later leg takes its share of −fh by distance (equal shares when no distance is
            // given), so the line closes on the known elevation.
            if (i > 0) start += hc[i] - fh / 1000.0 * (if (sdist > 0) dist[i].coerceAtLeast(0.0) / sdist else 1.0 / (cleaned.size - 1))
            // Row 0's height difference is left blank when it is zero.
            val hcText = if (i == 0 && hc[i] == 0.0) "" else String.format(Locale.ROOT, "%.3f", hc[i])
            val distText = if (dist[i] > 0.0) String.format(Locale.ROOT, "%.3f", dist[i]) else ""
            resultRows += listOf(names[i], String.format(Locale.ROOT, "%.3f", start), hcText, distText)
        }

        val headers = listOf("点名", "高程H(m)", "高差h(m)", "距离(m)")
        val title = when (mode) {
            "accord" -> "附合水准平差计算成果表"
            "close" -> "闭合水准平差计算成果表"
            "branch" -> "支水准平差计算成果表"
            else -> "水准计算成果表"
        }
        // Length in metres, closure and per-kilometre error in millimetres, each to three
        // decimals.
        val summary = listOf(
            "线路总长(m)" to String.format(Locale.ROOT, "%.3f", sdist),
            "闭合差(mm)" to String.format(Locale.ROOT, "%.3f", fh),
            "每KM高差中误差(mm)" to String.format(Locale.ROOT, "%.3f", mu),
        )
        // 构建水准可上图的点：点名，累计距离作横坐标，高程作纵坐标
        val cumDist = mutableListOf<Double>()
        var s = 0.0
        // A row's distance is the leg ending at its point, like its height difference, so each x
        // value runs up to and including it; a first row without distance sits at 0. Negative
        // distances add nothing.
        for (d in dist) { s += d.coerceAtLeast(0.0); cumDist.add(s) }
        // Points plot the adjusted elevation against cumulative distance; the first row is known,
        // and so is the last unless the line is a branch.
        val pts = resultRows.mapIndexedNotNull { idx, row ->
            val ht = row[1].toDoubleOrNull()
            if (ht == null) null
            else GraphPoint(
                row[0],
                cumDist.getOrElse(idx) { 0.0 },
                ht,
                if (idx == 0 || (mode != "branch" && idx == resultRows.lastIndex)) "known" else "calculated",
            )
        }
        return AdjustResult(TableResult(title, headers, resultRows, summary, pts), pts)
    }

    /**
     * Problems come back as a titled one-column table holding the message, with no points.
     */
    private fun error(title: String, msg: String): AdjustResult =
        AdjustResult(TableResult(title, listOf("提示"), listOf(listOf(msg))))

    // ---------------- 角度工具 ----------------

    /**
     * 角度 → 弧度。
     * 支持带 °′″ 符号的写法、空格分隔的 "DD MM SS.S" / "DD MM"，以及 "D.MMSS" 数字写法。
     */
    private fun dmsToRad(value: String): Double {
        val v = value.trim()
        if (v.isEmpty()) return 0.0
        // Any degree, minute or second mark, straight quotes included, selects the marked form:
        // marks become spaces and up to three numbers are read as degrees, minutes and seconds,
        // e.g. 123°45′30″ gives about 123.7583°; missing or non-numeric parts count as zero.
        val hasDms = v.any { it == '°' || it == '′' || it == '″' || it == '\'' || it == '"' }
        val deg: Double = if (hasDms) {
            val cleaned = v.replace("°", " ").replace("′", " ").replace("″", " ")
                .replace("'", " ").replace("\"", " ")
            val parts = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }
            val d = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
            val m = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
            val s = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
            d + m / 60.0 + s / 3600.0
        } else {
            // 空格分隔的度、分、秒
            if (v.contains(" ")) {
                val parts = v.split(Regex("\\s+")).filter { it.isNotBlank() }
                // Three or more parts read as degrees, minutes and seconds, extra parts ignored;
                // two parts read as degrees and minutes.
                if (parts.size >= 3) {
                    val d = parts[0].toDoubleOrNull() ?: 0.0
                    val mm = parts[1].toDoubleOrNull() ?: 0.0
                    val ss = parts[2].toDoubleOrNull() ?: 0.0
                    return (d + mm / 60.0 + ss / 3600.0) * Math.PI / 180.0
                } else if (parts.size == 2) {
                    val d = parts[0].toDoubleOrNull() ?: 0.0
                    val mm = parts[1].toDoubleOrNull() ?: 0.0
                    return (d + mm / 60.0) * Math.PI / 180.0
                }
            }
            // Text that is not a number gives 0 rather than an error.
            val raw = v.toDoubleOrNull() ?: return 0.0
            if (raw == 0.0) 0.0
            else {
                // D.MMSS：整数部分为度，小数前两位为分，其后为秒
                val sign = if (raw < 0) -1.0 else 1.0
                val absolute = abs(raw)
                // The value is reduced modulo 360 before it is split into degree, minute and
                // second digits.
                // The 1e-9 nudge keeps truncation from dropping a unit, e.g. 90.3 becoming 29′
                // and 99.99″.
                val normalized = absolute - (absolute / 360.0).toInt() * 360.0 + 1e-9
                // Example: 400.3 is reduced to 40.3 and read as 40°30′.
                val dd = normalized.toInt().toDouble()
                // For example, 123.4530 splits into 123°, 45′ and about 30″.
                val minutes = (normalized - dd) * 100.0
                val mm = minutes.toInt().toDouble()
                val ss = (minutes - mm) * 100.0
                sign * (dd + mm / 60.0 + ss / 3600.0)
            }
        }
        return deg * Math.PI / 180.0
    }

    /** 弧度 → "DD MM SS.S" 文本（用于导线表的角度列）。 */
    private fun radToDmsText(rad: Double): String {
        val deg = rad * 180.0 / Math.PI
        // Negative angles keep a leading minus and are split from their absolute value.
        val sign = if (deg < 0) "-" else ""
        val a = abs(deg)
        var d = floor(a).toInt()
        val minutes = (a - d) * 60.0
        var mm = floor(minutes).toInt()
        // Rounds to 0.1″; e.g. 359.99999° gives 59.964″ here, which rounds to 60.0 and, through
        // the carries below, prints as "360 00 00.0".
        var s = Math.rint((minutes - mm) * 60.0 * 10.0) / 10.0
        // 秒四舍五入到 60 时向分、度进位
        if (s >= 60.0) { s = 0.0; mm += 1 }
        if (mm >= 60) { mm = 0; d += 1 }
        // Degrees unpadded, minutes two digits, seconds zero-padded to four characters, e.g. "5 07
        // 03.2".
        return String.format(Locale.ROOT, "%s%d %02d %04.1f", sign, d, mm, s)
    }

    /**
     * Azimuth from point 1 to point 2, measured from the X axis turning toward Y, in [0, 2π): dx =
     * 0, dy = 10 gives π/2, and dx = −1, dy = 0 gives π.
     */
    private fun xyToAzimuth(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val az = atan2(y2 - y1, x2 - x1)
        return if (az < 0) az + 2 * Math.PI else az
    }

    /**
     * Three decimals with Locale.ROOT, so the separator is a dot whatever the default locale;
     * plotted points rely on parsing this text back.
     */
    private fun formatNumber(value: Double): String = String.format(Locale.ROOT, "%.3f", value)

    /**
     * Same three-decimal format, used for the observed-length columns.
     */
    private fun formatDistance(value: Double): String = String.format(Locale.ROOT, "%.3f", value)
}
