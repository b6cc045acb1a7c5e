package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object CurveCalculator {
    /** 测点类型：中桩或左右边桩 */
    enum class PointType {
        Center,
        LeftEdge,
        RightEdge,
    }

    // ═══════════════════════════════════════════════════════
    // 直线放样
    // ═══════════════════════════════════════════════════════

    fun calcLine(input: LineInput): LineOutput {
        val dx = input.endX - input.startX
        val dy = input.endY - input.startY
        val totalLength = sqrt(dx * dx + dy * dy)
        if (totalLength <= 1e-9) return LineOutput(emptyList(), 0.0, 0.0, 0.0, "起点和终点不能重合")
        if (input.spacing <= 0.0) return LineOutput(emptyList(), 0.0, 0.0, 0.0, "间距必须大于0")
        // atan2 returns (−π, π], and negatives are shifted so the azimuth is in [0, 2π).
        val forwardAzimuth = atan2(input.endY - input.startY, input.endX - input.startX).let { if (it < 0) it + 2.0 * PI else it }
        val endStation = input.startStation + totalLength

        data class PointSpec(val station: Double, val x: Double, val y: Double, val type: PointType, val label: String)
        val specs = mutableListOf<PointSpec>()
        generateStations(input, endStation).forEach { s ->
            val t = s - input.startStation
            /**
             * Stations more than 1 mm before the start are dropped, while tiny rounding negatives
             * are kept.
             */
            if (t < -1e-3) return@forEach
            val cx = input.startX + t * cos(forwardAzimuth)
            val cy = input.startY + t * sin(forwardAzimuth)
            specs += PointSpec(s, cx, cy, PointType.Center, formatStation(s))
            if (input.leftOffset != 0.0) {
                // The edge stake is perpendicular to the forward direction, skewed by stakeAngle
                // degrees. A zero offset adds no stake, and a negative offset lands on the
                // opposite side.
                val angle = forwardAzimuth - PI / 2.0 + input.stakeAngle * PI / 180.0
                specs += PointSpec(s, cx + input.leftOffset * cos(angle), cy + input.leftOffset * sin(angle), PointType.LeftEdge, "")
            }
            if (input.rightOffset != 0.0) {
                val angle = forwardAzimuth + PI / 2.0 + input.stakeAngle * PI / 180.0
                specs += PointSpec(s, cx + input.rightOffset * cos(angle), cy + input.rightOffset * sin(angle), PointType.RightEdge, "")
            }
        }

        val points = specs.map { spec ->
            val (dr, db) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, spec.x, spec.y)
            LinePoint(spec.station, spec.x, spec.y, forwardAzimuth, spec.type, spec.label, dr, db)
        }
        return LineOutput(points, totalLength, forwardAzimuth, endStation)
    }

    // ═══════════════════════════════════════════════════════
    // 圆曲线放样（计算 + 测点）
    // ═══════════════════════════════════════════════════════

    fun calcCircle(input: CircleInput): CircleOutput {
        if (input.radius <= 0.0) return CircleOutput(emptyList(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "半径必须大于0")
        if (input.spacing <= 0.0) return CircleOutput(emptyList(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "间距必须大于0")

        val R = input.radius
        val deltaRad = dhhd(input.deflectionDeg)
        // The sign of the deflection picks the turning side. α is added to the azimuth, so a
        // positive Δ turns toward increasing angle.
        val sign = if (deltaRad >= 0.0) 1.0 else -1.0
        val absDelta = kotlin.math.abs(deltaRad)

        // 曲线诸元
        val t = R * tan(absDelta / 2.0)
        val l = R * absDelta
        val e = R / cos(absDelta / 2.0) - R
        val q = 2.0 * t - l

        val zyStation = input.jdStation - t
        val yzStation = zyStation + l
        val qzStation = zyStation + l / 2.0

        // ZY 坐标
        val directAngle = input.zyAzimuthDeg * PI / 180.0
        val backAngle = directAngle - PI
        // ZY lies T back from JD, against the azimuth given in zyAzimuthDeg.
        val zyX = input.jdX + t * cos(backAngle)
        val zyY = input.jdY + t * sin(backAngle)

        // 生成中桩站号列表
        val stations = generateStations(
            zyStation,
            yzStation,
            input.spacing,
            input.addStakes,
            input.incrementMode,
            input.startMode,
            false,
        )

        // 构建测点列表
        val points = mutableListOf<LinePoint>()
        var ptIndex = 0

        for (station in stations) {
            val deltaL = station - zyStation
            // Stations outside the arc are pinned to the ZY or YZ coordinates, so the chord
            // formula is only fed lengths in [0, L].
            val clampedDeltaL = deltaL.coerceIn(0.0, l)
            val alpha = (clampedDeltaL / R) * sign
            // Chord from ZY to the point: chord = 2R·sin(|α|/2), and its direction leaves the ZY
            // tangent by α/2. For example, R = 100 and an arc of 20 give α = 0.2 rad, a chord of
            // 19.967 and a turn of 0.1 rad.
            val chordLen = 2.0 * R * kotlin.math.sin(kotlin.math.abs(alpha) / 2.0)
            val chordAngle = directAngle + alpha / 2.0
            val cx = zyX + chordLen * cos(chordAngle)
            val cy = zyY + chordLen * sin(chordAngle)
            // Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up by
            // 2π to stay in [0, 2π).
            val tangentAngle = ((directAngle + alpha) % (2.0 * PI)).let { if (it < 0) it + 2.0 * PI else it }

            val label = when {
                kotlin.math.abs(deltaL) < 1e-3 -> "ZY"
                kotlin.math.abs(station - qzStation) < 1e-3 -> "QZ"
                kotlin.math.abs(station - yzStation) < 1e-3 -> "YZ"
                else -> ""
            }

            // 中桩（含中心桩 label）
            val (cDr, cDb) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, cx, cy)
            // ptIndex counts only centre stakes, so edge stakes share their centre's number.
            ptIndex++
            val centerLabel = if (label.isEmpty()) "$ptIndex 中桩" else "$ptIndex $label"
            points += LinePoint(station, cx, cy, tangentAngle, PointType.Center, centerLabel, cDr, cDb)

            // 左边桩
            if (input.leftOffset != 0.0) {
                val leftAngle = tangentAngle - PI / 2.0 + input.stakeAngle * PI / 180.0
                val lx = cx + input.leftOffset * cos(leftAngle)
                val ly = cy + input.leftOffset * sin(leftAngle)
                val (lDr, lDb) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, lx, ly)
                points += LinePoint(station, lx, ly, tangentAngle, PointType.LeftEdge, "", lDr, lDb)
            }

            // 右边桩
            if (input.rightOffset != 0.0) {
                val rightAngle = tangentAngle + PI / 2.0 + input.stakeAngle * PI / 180.0
                val rx = cx + input.rightOffset * cos(rightAngle)
                val ry = cy + input.rightOffset * sin(rightAngle)
                val (rDr, rDb) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, rx, ry)
                points += LinePoint(station, rx, ry, tangentAngle, PointType.RightEdge, "", rDr, rDb)
            }
        }

        return CircleOutput(
            points = points,
            radius = R,
            deflectionRad = deltaRad,
            t = t, l = l, e = e, q = q,
            zyStation = zyStation,
            qzStation = qzStation,
            yzStation = yzStation,
        )
    }

    // ═══════════════════════════════════════════════════════
    // 竖曲线
    // ═══════════════════════════════════════════════════════

    fun calcVertical(input: VerticalInput): VerticalOutput {
        if (input.radius <= 0.0) return VerticalOutput(emptyList(),0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,false,"半径必须大于0")
        if (input.spacing <= 0.0) return VerticalOutput(emptyList(),0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,false,"间距必须大于0")
        val R = input.radius
        val g1 = input.grade1 / 100.0
        val g2 = input.grade2 / 100.0
        val dInc = g2 - g1
        val isConvex = dInc > 0.0
        // For example, R = 3000, i1 = 2% and i2 = −1% give Δi = −0.03, T = 45, L = 90 and E =
        // T²/(2R) = 0.3375.
        val t = R * kotlin.math.abs(dInc) / 2.0
        val l = R * kotlin.math.abs(dInc)
        val e = kotlin.math.abs(dInc) * t / 2.0
        val zaStation = input.bpdStation - t
        val zpStation = input.bpdStation
        val zbStation = input.bpdStation + t
        val zaElev = input.bpdElevation - g1 * t
        val zbElev = input.bpdElevation + g2 * t
        val sign = if (dInc < 0) 1.0 else -1.0

        val builtStations = mutableListOf<Double>()
        var s = zaStation
        // The 0.001 allowance keeps ZB when repeated additions of spacing overshoot it slightly.
        // ZB itself is only reached when 2T is a multiple of spacing.
        while (s <= zbStation + 0.001) {
            builtStations += s
            s += input.spacing
        }
        val points = mutableListOf<LinePoint>()
        var pointIndex = 0
        builtStations.sorted().forEach { station ->
            pointIndex++
            val dx = station - zaStation
            val lineElev = zaElev + g1 * dx
            // The vertical offset from the grade line is x²/2R, with x measured from ZA.
            val dy = dx * dx / (2.0 * R)
            val designElev = if (sign > 0) lineElev - dy else lineElev + dy
            // For vertical points, x holds the station and y holds the elevation.
            points += LinePoint(station, station, designElev, 0.0, PointType.Center, "$pointIndex 中桩")
            if (input.leftOffset != 0.0) points += LinePoint(station, station, designElev + input.leftOffset, 0.0, PointType.LeftEdge, "")
            if (input.rightOffset != 0.0) points += LinePoint(station, station, designElev - input.rightOffset, 0.0, PointType.RightEdge, "")
        }
        return VerticalOutput(points,R,dInc,t,l,e,zaStation,zaElev,zbStation,zbElev,zpStation,input.bpdElevation,g1,g2,isConvex)
    }
}
