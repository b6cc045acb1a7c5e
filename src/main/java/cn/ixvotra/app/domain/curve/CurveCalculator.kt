/*
 * Turns road alignment parameters into stakeout tables. Each public calc function checks its
 * input, derives the curve elements (tangent lengths, curve and circular lengths, external
 * distance, and key stations such as ZH/HY/QZ/YH/HZ), builds a sorted station list and evaluates a
 * centreline point and azimuth at every station. Straight lines and simple circles are solved in
 * closed form. Spiral, compound, egg, S, ramp and element-chain alignments are split into segments
 * whose curvature varies linearly; combinSub walks them, and each segment starts from the end
 * state of the one before. Edge stakes are offset sideways from each centre point, and
 * calcFieldStakeout adds the horizontal angle and distance from an instrument station measured
 * against a back-sight. Nothing is kept between calls, and rejected input comes back as an output
 * carrying an errorMessage, except in the ramp routines.
 */
package cn.ixvotra.app.domain.curve

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Holds only functions, nested types and two constants, so every result depends on the arguments
 * of the call alone.
 */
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
        // Straight-line layout. The length and azimuth come from the start and end coordinates,
        // and stations run from startStation to startStation plus the length. Each station yields
        // a centre point plus optional edge points. Worked case: start (0,0) and end (30,40) give
        // length 50 and azimuth atan2(40,30) ≈ 0.9273 rad.
        val dx = input.endX - input.startX
        val dy = input.endY - input.startY
        val totalLength = sqrt(dx * dx + dy * dy)
        // Coincident ends are checked before the spacing, so when both are wrong only the first
        // message is returned. The error output has no points and zero length, azimuth and end
        // station.
        if (totalLength <= 1e-9) return LineOutput(emptyList(), 0.0, 0.0, 0.0, "起点和终点不能重合")
        if (input.spacing <= 0.0) return LineOutput(emptyList(), 0.0, 0.0, 0.0, "间距必须大于0")
        // atan2 takes the Y difference first, so the angle is measured from +X towards +Y.
        // Negative results get 2π added, giving [0, 2π): an end at (0,-10) from (0,0) yields -π/2,
        // stored as 3π/2.
        val forwardAzimuth = atan2(input.endY - input.startY, input.endX - input.startX).let { if (it < 0) it + 2.0 * PI else it }
        // The end station is chainage, not a coordinate: start station 1000 with length 50 ends at
        // 1050.
        val endStation = input.startStation + totalLength

        // Collects the geometry for all stations before any stakeout is computed. Centre specs
        // carry the formatted station as their label; edge specs carry an empty one.
        data class PointSpec(val station: Double, val x: Double, val y: Double, val type: PointType, val label: String)
        val specs = mutableListOf<PointSpec>()
        // The LineInput overload keeps add stakes only within 0.001 of [start, end], so t never
        // passes the line length by more than that.
        generateStations(input, endStation).forEach { s ->
            val t = s - input.startStation
            if (t < -1e-3) return@forEach
            /**
             * Station s lies t = s - startStation from the start along the azimuth. For example, t
             * = 25 on the 50 m line above gives (15, 20).
             */
            val cx = input.startX + t * cos(forwardAzimuth)
            val cy = input.startY + t * sin(forwardAzimuth)
            /**
             * Centre labels are the chainage text from formatStation, e.g. K1+025.000, not a
             * running number as in the curve routines.
             */
            specs += PointSpec(s, cx, cy, PointType.Center, formatStation(s))
            if (input.leftOffset != 0.0) {
                // The left edge direction is the line azimuth minus a quarter turn plus stakeAngle
                // (degrees, converted here). With azimuth 0, stakeAngle 0 and leftOffset 5, the
                // edge lands at (cx, cy - 5).
                val angle = forwardAzimuth - PI / 2.0 + input.stakeAngle * PI / 180.0
                specs += PointSpec(s, cx + input.leftOffset * cos(angle), cy + input.leftOffset * sin(angle), PointType.LeftEdge, "")
            }
            if (input.rightOffset != 0.0) {
                // The right edge mirrors the left with a quarter turn added. A negative offset
                // scales the same unit vector, so it puts the stake on the opposite side.
                val angle = forwardAzimuth + PI / 2.0 + input.stakeAngle * PI / 180.0
                specs += PointSpec(s, cx + input.rightOffset * cos(angle), cy + input.rightOffset * sin(angle), PointType.RightEdge, "")
            }
        }

        // Stakeout runs after all geometry, in list order (centre, then left, then right for each
        // station). Each entry gets the horizontal angle and distance from the instrument station.
        val points = specs.map { spec ->
            val (dr, db) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, spec.x, spec.y)
            LinePoint(spec.station, spec.x, spec.y, forwardAzimuth, spec.type, spec.label, dr, db)
        }
        // Positional fields: lineLength, azimuth in radians and endStation; errorMessage stays
        // null.
        return LineOutput(points, totalLength, forwardAzimuth, endStation)
    }

    // ═══════════════════════════════════════════════════════
    // 圆曲线放样（计算 + 测点）
    // ═══════════════════════════════════════════════════════

    fun calcCircle(input: CircleInput): CircleOutput {
        // Simple circular curve laid out by the chord method from ZY. Radius and spacing are
        // checked first, and an error output has every number at zero.
        if (input.radius <= 0.0) return CircleOutput(emptyList(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "半径必须大于0")
        if (input.spacing <= 0.0) return CircleOutput(emptyList(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "间距必须大于0")

        val R = input.radius
        // The deflection is read as packed degrees.minutesseconds through dhhd, so 30.1530 means
        // 30°15′30″. Its sign picks the turning side; only its magnitude enters the element
        // formulas.
        val deltaRad = dhhd(input.deflectionDeg)
        val sign = if (deltaRad >= 0.0) 1.0 else -1.0
        val absDelta = kotlin.math.abs(deltaRad)

        // 曲线诸元
        val t = R * tan(absDelta / 2.0)
        // Curve elements: T = R·tan(Δ/2), L = R·Δ, E = R/cos(Δ/2) − R and q = 2T − L. For R = 500
        // and Δ = 20°: T ≈ 88.163, L ≈ 174.533, E ≈ 7.713, q ≈ 1.793.
        val l = R * absDelta
        val e = R / cos(absDelta / 2.0) - R
        val q = 2.0 * t - l

        // ZY lies T before the JD, YZ lies L after ZY, and QZ is halfway along the arc. A JD at
        // 1200 with the numbers above gives ZY ≈ 1111.837, QZ ≈ 1199.104 and YZ ≈ 1286.370.
        val zyStation = input.jdStation - t
        val yzStation = zyStation + l
        val qzStation = zyStation + l / 2.0

        // ZY 坐标
        val directAngle = input.zyAzimuthDeg * PI / 180.0
        val backAngle = directAngle - PI
        // ZY is found by stepping T back from the JD along the reversed azimuth.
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

        // The station list comes from generateStations with filterAddStakes false, so add stakes
        // outside ZY..YZ stay in the list. They are clamped to the curve ends below.
        for (station in stations) {
            val deltaL = station - zyStation
            // Clamping keeps outlying stations on the arc ends: a station 5 m before ZY is plotted
            // at ZY itself. Its label test still uses the unclamped distance.
            val clampedDeltaL = deltaL.coerceIn(0.0, l)
            // Signed central angle from ZY: arc length over R, carrying the deflection's sign so
            // that negative deflections turn the other way.
            val alpha = (clampedDeltaL / R) * sign
            // The chord from ZY to the point is 2R·sin(|α|/2). For R = 100 and 10 m of arc, α =
            // 0.1 and the chord is ≈ 9.9958 m.
            val chordLen = 2.0 * R * kotlin.math.sin(kotlin.math.abs(alpha) / 2.0)
            // The chord leaves ZY at the start azimuth plus half the signed central angle, so the
            // point lands on the arc on the side set by the sign.
            val chordAngle = directAngle + alpha / 2.0
            val cx = zyX + chordLen * cos(chordAngle)
            val cy = zyY + chordLen * sin(chordAngle)
            // The tangent at the point is the start azimuth plus α. Kotlin's % keeps the
            // dividend's sign, so negative results get 2π added to land in [0, 2π).
            val tangentAngle = ((directAngle + alpha) % (2.0 * PI)).let { if (it < 0) it + 2.0 * PI else it }

            // Label tests run in the order ZY, QZ, YZ with a 1 mm tolerance. QZ appears only if
            // some grid station or add stake falls on it, because the list does not insert QZ by
            // itself.
            val label = when {
                kotlin.math.abs(deltaL) < 1e-3 -> "ZY"
                kotlin.math.abs(station - qzStation) < 1e-3 -> "QZ"
                kotlin.math.abs(station - yzStation) < 1e-3 -> "YZ"
                else -> ""
            }

            // 中桩（含中心桩 label）
            val (cDr, cDb) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, cx, cy)
            // ptIndex counts centre stakes only, so the number in each centre label is its
            // position among centre stakes. Edge stakes have empty labels.
            ptIndex++
            val centerLabel = if (label.isEmpty()) "$ptIndex 中桩" else "$ptIndex $label"
            points += LinePoint(station, cx, cy, tangentAngle, PointType.Center, centerLabel, cDr, cDb)

            // 左边桩
            if (input.leftOffset != 0.0) {
                // Edge directions use the tangent at the point, not the chord: minus a quarter
                // turn for the left edge and plus one for the right, each plus stakeAngle in
                // degrees.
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

        // alpha is returned signed, as dhhd read it, while the element values were computed from
        // its magnitude.
        return CircleOutput(
            points = points,
            radius = R,
            alpha = deltaRad,
            tangentLength = t, curveLength = l, externalDistance = e, tangentDefect = q,
            zyStation = zyStation,
            qzStation = qzStation,
            yzStation = yzStation,
        )
    }

    // ═══════════════════════════════════════════════════════
    // 竖曲线
    // ═══════════════════════════════════════════════════════

    fun calcVertical(input: VerticalInput): VerticalOutput {
        // Vertical curve by tangent offsets. Grades are percentages, and the curve is a symmetric
        // parabola of length R·|ω| centred on the grade change point. Points carry station and
        // design elevation, not plan coordinates.
        if (input.radius <= 0.0) return VerticalOutput(emptyList(),0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,false,"半径必须大于0")
        if (input.spacing <= 0.0) return VerticalOutput(emptyList(),0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,false,"间距必须大于0")
        val R = input.radius
        // Grades are percentages turned into decimals, so 2 means 0.02.
        val g1 = input.grade1 / 100.0
        val g2 = input.grade2 / 100.0
        val dInc = g2 - g1
        // This flag is passed positionally into VerticalOutput's isConcave field. It is true only
        // when g2 is greater than g1.
        val isConvex = dInc > 0.0
        // ω = g2 − g1, T = R·|ω|/2, L = R·|ω| and E = T²/(2R). R = 2000, grade1 = 2 and grade2 =
        // −3 give ω = −0.05, T = 50, L = 100 and E = 0.625.
        val t = R * kotlin.math.abs(dInc) / 2.0
        val l = R * kotlin.math.abs(dInc)
        val e = t * t / (2.0 * R)
        // The curve start and end lie T before and after the grade change point. Their elevations
        // step back along grade1 and forward along grade2. With the BPD at station 1000 and
        // elevation 100: start 950 at 99.0, end 1050 at 98.5.
        val zaStation = input.bpdStation - t
        val zpStation = input.bpdStation
        val zbStation = input.bpdStation + t
        val zaElev = input.bpdElevation - g1 * t
        val zbElev = input.bpdElevation + g2 * t
        // sign is +1 for a negative ω, where the curve drops below the grade lines, and −1
        // otherwise, where it rises above them.
        val sign = if (dInc < 0) 1.0 else -1.0

        val builtStations = mutableListOf<Double>()
        // Stations step from the curve start by spacing. The end is included only when it falls on
        // that grid within 1 mm, because no endpoint is appended afterwards.
        var s = zaStation
        while (s <= zbStation + 0.001) {
            builtStations += s
            s += input.spacing
        }
        val points = mutableListOf<LinePoint>()
        var pointIndex = 0
        builtStations.sorted().forEach { station ->
            pointIndex++
            val dx = station - zaStation
            // Elevation on the first grade line at distance dx from the curve start, followed by
            // the parabola offset dx²/(2R). At the grade change point, dx = 50 gives 100.0 on the
            // line and an offset of 0.625, matching E, so the design elevation is 99.375.
            val lineElev = zaElev + g1 * dx
            val dy = dx * dx / (2.0 * R)
            val designElev = if (sign > 0) lineElev - dy else lineElev + dy
            // coordX holds the station and coordY the design elevation. Azimuth and stakeout
            // values stay at zero for vertical points.
            points += LinePoint(station, station, designElev, 0.0, PointType.Center, "$pointIndex 中桩")
            // Edge elevations add leftOffset to the centre elevation and subtract rightOffset from
            // it, so here the offsets act as height differences, not distances.
            if (input.leftOffset != 0.0) points += LinePoint(station, station, designElev + input.leftOffset, 0.0, PointType.LeftEdge, "")
            if (input.rightOffset != 0.0) points += LinePoint(station, station, designElev - input.rightOffset, 0.0, PointType.RightEdge, "")
        }
        // Arguments are positional: omega gets ω, the bvc/evc fields get the curve start and end,
        // the bpd fields get the grade change point, and the Boolean gets the flag above.
        return VerticalOutput(points,R,dInc,t,l,e,zaStation,zaElev,zbStation,zbElev,zpStation,input.bpdElevation,g1,g2,isConvex)
    }

    /**
     * Virtual intersection layout. The curve's JD is reached through a baseline from the given
     * point, with angles ja and jb at the baseline's ends. The sine rule gives the distances to
     * the JD, and spiral elements give the tangent length and key stations. The three segments
     * (entry spiral, circle, exit spiral) are then walked with combinSub to produce centre and
     * edge stakes.
     */
    fun calcVirtualFocus(input: VirtualFocusInput): VirtualFocusOutput {
        // True when the list already holds a station within 0.001 of the given value.
        fun has(list: List<Double>, d: Double): Boolean {
            return list.any { abs(it - d) < 0.001 }
        }

        // Radius and interval are checked before any angle work. Both errors return an output with
        // only errorMessage set.
        if (input.radius <= 0) return VirtualFocusOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0) return VirtualFocusOutput(errorMessage = "间距必须大于0")

        // Both angles enter by magnitude through dhhd, so they are packed degrees.minutesseconds.
        // The turning side comes solely from the sign of jaDeg.
        val ja = dhhd(abs(input.jaDeg))
        val jb = dhhd(abs(input.jbDeg))
        val pj = ja + jb
        val az = input.azimuthDeg * PI / 180.0
        val side = if (input.jaDeg >= 0) 1.0 else -1.0

        // A missing spiral is replaced by 0.000001 m for the element calculation only, which keeps
        // qxyS on its spiral-series branch. The stations and segment lengths below still use
        // input.spiralLength.
        val Ls = if (input.spiralLength > 0) input.spiralLength else 0.000001
        val elem = qxyS(input.jdStation, input.radius, Ls, pj)
        val sinPj = sin(pj)
        // A pj near 0 or π would make the sine rule below divide by almost zero, so such sums are
        // rejected.
        if (abs(sinPj) <= 1e-10) return VirtualFocusOutput(errorMessage = "偏角之和过小")

        // Sine rule in the triangle formed by the baseline and the two tangents: a =
        // AB·sin(ja)/sin(pj) and b = AB·sin(jb)/sin(pj). AB = 100, ja = 20° and jb = 25° give a ≈
        // 48.37 and b ≈ 59.77.
        val a = input.baselineAB / sinPj * sin(ja)
        val b = input.baselineAB / sinPj * sin(jb)

        // zhDist, the tangent length minus b, is the offset used below to place ZH behind the
        // given point. hzDist, the tangent length minus a, is only reported.
        val zhDist = elem.tangentLength - b
        val hzDist = elem.tangentLength - a

        // Key stations follow from ZH: HY after one spiral, QZ halfway along the total curve
        // length, YH one spiral before HZ, and HZ at the full length.
        val zhStation = input.jdStation - zhDist
        val hyStation = zhStation + input.spiralLength
        val qzStation = zhStation + elem.curveLength / 2.0
        val yhStation = zhStation + elem.curveLength - input.spiralLength
        val hzStation = zhStation + elem.curveLength

        // ZH is placed zhDist back from the given JD coordinates along the reversed azimuth, so
        // the given point and jdStation are treated as one end of the baseline.
        val zhX = input.jdX + zhDist * cos(az - PI)
        val zhY = input.jdY + zhDist * sin(az - PI)
        // B lies along AB, which leaves the tangent by ja towards the turning side.
        val baseEndX = input.jdX + input.baselineAB * cos(az + side * ja)
        val baseEndY = input.jdY + input.baselineAB * sin(az + side * ja)

        val stations = mutableListOf<Double>()
        // Builds the station list in place with the same rules as generateStations. "整桩号" rounds
        // the first station up to a multiple of the interval. "按起点桩号" adds ZH itself; otherwise
        // "整桩距" starts one interval past ZH.
        var start = zhStation
        if (input.incrementMode == "整桩号") start = ceil(zhStation / input.interval) * input.interval
        if (input.startMode == "按起点桩号") {
            if (!has(stations, zhStation)) stations.add(zhStation)
        } else if (input.incrementMode == "整桩距") {
            start = zhStation + input.interval
        }
        // If the first grid station equals one already listed (ZH with "整桩距" and "按起点桩号"),
        // stepping starts one interval later.
        if (has(stations, start)) start += input.interval
        var current = start
        // Grid stations stop a millimetre short of HZ, so HZ is added once below rather than
        // twice.
        while (current <= hzStation - 0.001) {
            if (!has(stations, current)) stations.add(current)
            current += input.interval
        }
        // HY, QZ and YH are inserted only strictly inside ZH..HZ. When the spiral length is zero,
        // HY coincides with ZH and YH with HZ, so both are skipped.
        listOf(hyStation, qzStation, yhStation).forEach { v ->
            if (v > zhStation + 0.001 && v < hzStation - 0.001 && !has(stations, v)) stations.add(v)
        }
        if (!has(stations, hzStation)) stations.add(hzStation)
        // An add stake is kept only if it lies within 1 mm of the curve range and no listed
        // station is within 1 mm of it.
        input.addStakes.forEach { d ->
            if (!has(stations, d) && d >= zhStation - 0.001 && d <= hzStation + 0.001) stations.add(d)
        }
        // Sorting puts the appended special points and add stakes in chainage order, which is the
        // order in which each segment outputs its stakes.
        stations.sort()

        val segments = listOf(
            CurveSegment(0.0, zhStation, input.radius, hyStation, side * input.spiralLength, zhX, zhY, az),
            CurveSegment(input.radius, hyStation, input.radius, yhStation, side * elem.circularLength, 0.0, 0.0, 0.0),
            CurveSegment(input.radius, yhStation, 0.0, hzStation, side * input.spiralLength, 0.0, 0.0, 0.0),
        )

        // Only segments[0] carries real start coordinates and azimuth (ZH). The zeros in the
        // others are never read, because the traverse variables carry each segment's end state
        // into the next. Of each signed length side·length, only the sign is used, to turn the
        // curvature.
        var traverseX = segments[0].startX
        var traverseY = segments[0].startY
        var traverseAzimuth = segments[0].startAzimuth
        val output = mutableListOf<LinePoint>()
        var stakeNo = 0

        segments.forEachIndexed { segIndex, seg ->
            val startStationM = seg.startStation
            // A zero-length segment (no spiral) gets its end nudged by 1e-9 so its start and end
            // stations differ.
            val endStationM = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            val l = seg.length
            // Curvature is 1/R at each end. 1e-30 stands in for the zero curvature of a straight
            // end, so spiral segments interpolate from practically zero.
            var startCurvature = if (seg.startRadius > 0) 1.0 / seg.startRadius else 1e-30
            var endCurvature = if (seg.endRadius > 0) 1.0 / seg.endRadius else 1e-30
            // A negative signed length flips both curvatures, so the azimuth in combinSub
            // decreases instead of increasing and the segment turns the other way.
            if (l < 0) { startCurvature = -startCurvature; endCurvature = -endCurvature }

            stations.forEach { station ->
                if ((segIndex > 0 && abs(station - startStationM) < 0.001) || station < startStationM - 0.001 || station > endStationM + 0.001) return@forEach
                // Each point is integrated from the segment's start state, not from the previous
                // point, so errors do not accumulate between stations within a segment.
                val (nx, ny, nazi) = combinSub(startStationM, endStationM, station, traverseX, traverseY, traverseAzimuth, startCurvature, endCurvature)
                var normalizedAz = nazi % (2 * PI)
                if (normalizedAz < 0.0) normalizedAz += 2 * PI
                // Key-point labels use a 1 mm tolerance and are tested in chainage order. Unnamed
                // stations get "N 中桩", where N is the running centre number.
                val label = when {
                    abs(station - zhStation) < 0.001 -> "ZH"
                    abs(station - hyStation) < 0.001 -> "HY"
                    abs(station - qzStation) < 0.001 -> "QZ"
                    abs(station - yhStation) < 0.001 -> "YH"
                    abs(station - hzStation) < 0.001 -> "HZ"
                    else -> ""
                }
                val (centerAzimuth, centerDistance) = calcFieldStakeout(
                    input.stationX, input.stationY, input.backSightX, input.backSightY, nx, ny,
                )
                stakeNo += 1
                output.add(LinePoint(station, nx, ny, normalizedAz, PointType.Center, if (label.isEmpty()) "$stakeNo 中桩" else "$stakeNo $label", centerAzimuth, centerDistance))
                if (input.leftOffset != 0.0) {
                    // Edge stakes use the centre azimuth minus (left) or plus (right) a quarter
                    // turn, plus stakeAngle, the same arrangement as calcLine.
                    val stakeAz = normalizedAz - PI / 2.0 + input.stakeAngle * PI / 180.0
                    val lx = nx + input.leftOffset * cos(stakeAz)
                    val ly = ny + input.leftOffset * sin(stakeAz)
                    val (leftAz, leftDist) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, lx, ly)
                    output.add(LinePoint(station, lx, ly, normalizedAz, PointType.LeftEdge, "", leftAz, leftDist))
                }
                if (input.rightOffset != 0.0) {
                    val stakeAz = normalizedAz + PI / 2.0 + input.stakeAngle * PI / 180.0
                    val rx = nx + input.rightOffset * cos(stakeAz)
                    val ry = ny + input.rightOffset * sin(stakeAz)
                    val (rightAz, rightDist) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, rx, ry)
                    output.add(LinePoint(station, rx, ry, normalizedAz, PointType.RightEdge, "", rightAz, rightDist))
                }
            }
            // The end state is only needed as the start of the next segment, so the last segment
            // skips computing it.
            if (segIndex < segments.lastIndex) {
                val endState = combinSub(startStationM, endStationM, endStationM, traverseX, traverseY, traverseAzimuth, startCurvature, endCurvature)
                traverseX = endState.x; traverseY = endState.y; traverseAzimuth = endState.azimuth
            }
        }

        // Positional output: tangentA and tangentB receive zhDist and hzDist, and jdbX/jdbY
        // receive the far baseline end.
        return VirtualFocusOutput(output, ja, jb, input.radius, input.spiralLength, input.baselineAB, zhDist, hzDist, elem.curveLength, elem.externalDistance, elem.tangentDefect, zhStation, hyStation, qzStation, yhStation, hzStation, baseEndX, baseEndY)
    }

    /**
     * 交点法三交点计算
     *
     * 曲线结构:
     *   ZH ----[缓1]---- HY ====[圆曲线]==== YH ----[缓2]---- HZ
     *
     * 计算流程:
     * 1. 给定3个偏角 (e1, e2, e3)
     * 2. 给定基线 AB 和 BC距离
     * 3. 计算 AC 距离
     * 4. 三角形解算求关键点间距
     * 5. 计算曲线要素
     * 6. 计算关键里程 (ZH, HY, QZ, YH, HZ)
     * 7. 桩号递增布局并计算各桩坐标
     *
     * @param input 三交点计算参数输入
     * @return 三交点计算结果输出
     */
    fun calcThreePoint(input: ThreePointInput): ThreePointOutput {
        // Three-intersection layout. Deflections at A, B and C along the two-leg baseline AB–BC
        // are reduced through triangles ABC and A–C–JD to the distances from A and C to a virtual
        // JD. The curve is then handled like calcVirtualFocus with the total deflection e1 + e2 +
        // e3.
        if (input.radius <= 0) return ThreePointOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0) return ThreePointOutput(errorMessage = "间距必须大于0")

        // 偏角转弧度
        val e1Rad = dhhd(abs(input.jaDeg))
        val e2Rad = dhhd(abs(input.jbDeg))
        val e3Rad = dhhd(abs(input.jcDeg))
        // e is the curve's total deflection, the sum of all three magnitudes. The turning side
        // comes from jaDeg only.
        val e = e1Rad + e2Rad + e3Rad
        val azFirst = input.azimuthDeg * PI / 180.0

        val direction = if (input.jaDeg < 0) -1.0 else 1.0

        // AC距离
        val acDist = sqrt(input.baselineAB * input.baselineAB + input.baselineBC * input.baselineBC
                + 2 * input.baselineAB * input.baselineBC * cos(e2Rad))
        // AC comes from the law of cosines with +cos(e2), because the inner angle at B is π − e2.
        // AB = BC = 100 and e2 = 40° give AC ≈ 187.94.
        if (acDist <= 1e-9) return ThreePointOutput(errorMessage = "AC距离过小")

        // 三角形解算
        val gamma = input.baselineBC / acDist * sin(e2Rad)
        // gamma and beta are the sines of the triangle's angles at A and C, from the sine rule as
        // BC·sin(e2)/AC and AB·sin(e2)/AC. In the example both are ≈ 0.342, i.e. 20°.
        val beta = input.baselineAB / acDist * sin(e2Rad)
        // Sines within 1e-10 of ±1 are rejected before the angles are taken.
        if (abs(1 - gamma * gamma) <= 1e-10 || abs(1 - beta * beta) <= 1e-10)
            return ThreePointOutput(errorMessage = "角度计算异常")

        // atan2(s, √(1−s²)) returns the principal arcsine, so both angles lie within ±90°.
        val gammaAngle = atan2(gamma, sqrt(1 - gamma * gamma))
        val betaAngle = atan2(beta, sqrt(1 - beta * beta))

        if (abs(sin(e)) <= 1e-10) return ThreePointOutput(errorMessage = "偏角之和过小")
        // Sine rule in triangle A–C–JD, whose angles are e1+γ at A, e3+β at C and π − e at the JD:
        // A–JD = AC·sin(e3+β)/sin e and C–JD = AC·sin(e1+γ)/sin e.
        val acFinalLength = sin(e3Rad + betaAngle) / sin(e) * acDist
        val cdFinalLength = sin(e1Rad + gammaAngle) / sin(e) * acDist

        // 曲线要素
        val ls = if (input.spiralLength > 0) input.spiralLength else 1e-6
        // A zero spiral is swapped for 1e-6 m in the element calculation only. The stations below
        // still add the raw spiralLength.
        val curveElements = qxyS(input.jdStation, input.radius, ls, e)
        // spiralOnefinpoint, the tangent length minus A–JD, places ZH behind the given point A.
        // spiralTwofinpoint, the tangent length minus C–JD, is only reported.
        val spiralOnefinpoint = curveElements.tangentLength - acFinalLength
        val spiralTwofinpoint = curveElements.tangentLength - cdFinalLength

        // 关键点桩号
        val zhMile = input.jdStation - spiralOnefinpoint                  // 直缓点
        // Key stations derive from ZH in the same way as in calcVirtualFocus.
        val hyMile = input.spiralLength + zhMile                          // 缓圆点
        val qzMile = zhMile + curveElements.curveLength / 2.0             // 曲中点
        val yhMile = zhMile + curveElements.curveLength - input.spiralLength  // 圆缓点
        val hzMile = zhMile + curveElements.curveLength                   // 缓直点

        // ===== 计算各关键点坐标 =====
        // ZH坐标：以JD坐标为原点，沿第一条边反向延伸 spiralOnefinpoint
        val azFirstReverse = azFirst - PI  // 反向方位角
        // ZH lies spiralOnefinpoint back from the given point along the reversed first azimuth.
        val zhX = input.jdX + cos(azFirstReverse) * spiralOnefinpoint
        val zhY = input.jdY + sin(azFirstReverse) * spiralOnefinpoint

        // B点坐标
        val bX = input.jdX + input.baselineAB * cos(azFirst + direction * e1Rad)
        // B lies AB from the given point, turned e1 off the first azimuth towards the curve side.
        val bY = input.jdY + input.baselineAB * sin(azFirst + direction * e1Rad)

        // C点坐标
        val acAzimuth = azFirst + direction * e1Rad + direction * gammaAngle
        // C lies AC from the given point, turned a further γ beyond the AB direction.
        val cX = input.jdX + cos(acAzimuth) * acDist
        val cY = input.jdY + sin(acAzimuth) * acDist

        // 逐桩桩号列表
        val stations = mutableListOf<Double>()

        // 首个递增桩号
        var currentPrev: Double = if (input.incrementMode == "整桩号") {
            // The first grid station is rounded up to a multiple of the interval for "整桩号";
            // otherwise it is ZH itself.
            ceil(zhMile / input.interval) * input.interval
        } else zhMile

        // Same start rules as generateStations: "按起点桩号" lists ZH; otherwise "整桩距" moves the grid
        // one interval past ZH.
        if (input.startMode == "按起点桩号") {
            // 起点桩号加入列表
            if (!stations.any { abs(it - zhMile) < 0.001 }) {
                stations.add(zhMile)
            }
        } else {
            if (input.incrementMode == "整桩距") {
                // 起点从直缓点后一个间距开始
                currentPrev = zhMile + input.interval
            }
        }

        // A grid start that coincides with a listed station moves one interval on, which avoids a
        // duplicate.
        if (stations.any { abs(it - currentPrev) < 0.001 }) currentPrev += input.interval
        val maxEnd = hzMile - 0.001
        while (currentPrev <= maxEnd) {
            if (!stations.any { abs(it - currentPrev) < 0.001 }) {
                stations.add(currentPrev)
            }
            currentPrev += input.interval
        }
        // 添加特殊点（在范围内）
        for (point in listOf(hyMile, qzMile, yhMile)) {
            // Key points are added only strictly between ZH and a millimetre before HZ, and only
            // if no station lies within 1 mm of them.
            if (point > zhMile + 0.001 && point < maxEnd && !stations.any { abs(it - point) < 0.001 }) {
                stations.add(point)
            }
        }
        // 确保HZ点始终包含在列表中
        if (!stations.any { abs(it - hzMile) < 0.001 }) {
            // HZ is appended here so the grid loop can stop short of it.
            stations.add(hzMile)
        }

        // 附加桩：仅保留ZH~HZ范围内的桩号
        for (p in input.addStakes) {
            if (!stations.any { abs(it - p) < 0.001 }) {
                // Add stakes more than 1 mm outside ZH..HZ are dropped silently.
                if (p >= zhMile - 0.001 && p <= hzMile + 0.001) stations.add(p)
            }
        }
        // Sorting restores chainage order after key points and add stakes were appended.
        stations.sort()

        // 构建段结构
        val segs = listOf(
            CurveSegment(0.0, zhMile, input.radius, hyMile, direction * input.spiralLength, zhX, zhY, azFirst),
            CurveSegment(input.radius, hyMile, input.radius, yhMile, direction * curveElements.circularLength, 0.0, 0.0, 0.0),
            CurveSegment(input.radius, yhMile, 0.0, hzMile, direction * input.spiralLength, 0.0, 0.0, 0.0)
        )

        // Traverse start: only the first segment has real coordinates, and the pre* variables
        // carry each segment's end state forward.
        var preX = segs[0].startX; var preY = segs[0].startY
        var preA = segs[0].startAzimuth

        val allPoints = mutableListOf<LinePoint>()
        // 中桩序号
        var centerIndex = 0

        for (si in segs.indices) {
            val seg = segs[si]
            val ss = seg.startStation
            var se = seg.endStation
            // Zero-length segments (no spiral) get their end nudged, so combinSub sees distinct
            // start and end stations.
            if (abs(se - ss) < 1e-9) se += 1e-9

            // Each end's curvature is 1/R, with 1e-30 for a straight end. Both are then signed by
            // the sign of the segment's length (dir), which is the turning direction.
            val startKs2: Double = if (seg.startRadius > 0) 1.0 / seg.startRadius else 1e-30
            val endKs2: Double = if (seg.endRadius > 0) 1.0 / seg.endRadius else 1e-30
            val dir = if (seg.length < 0) -1.0 else 1.0
            val startKs = dir * startKs2
            val endKs = dir * endKs2

            for (sp in stations) {
                // 后续段跳过与段起点重合的桩（已由前一段生成）
                if (si > 0 && abs(sp - ss) < 0.001) continue
                // Stations more than 1 mm outside the segment are left for another segment.
                if (sp < ss - 0.001 || sp > se + 0.001) continue

                // 坐标
                val (fX, fY, rawA) = combinSub(ss, se, sp, preX, preY, preA, startKs, endKs)
                // The azimuth is wrapped to [0, 2π) because % keeps a negative sign.
                var fA = rawA % (2 * PI)
                if (fA < 0) fA += 2 * PI

                // 点类型标签
                val label = when {
                    abs(sp - zhMile) < 0.001 -> "ZH"
                    abs(sp - hyMile) < 0.001 -> "HY"
                    abs(sp - qzMile) < 0.001 -> "QZ"
                    abs(sp - yhMile) < 0.001 -> "YH"
                    abs(sp - hzMile) < 0.001 -> "HZ"
                    else -> ""
                }

                // 全站仪放样数据
                val (angle, dist) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, fX, fY)

                // 中桩
                centerIndex++
                allPoints.add(LinePoint(sp, fX, fY, fA, CurveCalculator.PointType.Center, if (label.isEmpty()) "$centerIndex 中桩" else "$centerIndex $label", angle, dist))

                // 左边桩
                if (input.leftOffset != 0.0) {
                    // Edge azimuths are the centre azimuth minus or plus a quarter turn, plus
                    // stakeAngle in degrees, the same as in calcVirtualFocus.
                    val sa = fA - PI / 2 + input.stakeAngle * PI / 180.0
                    val lx = fX + input.leftOffset * cos(sa)
                    val ly = fY + input.leftOffset * sin(sa)
                    val (langle, ldist) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, lx, ly)
                    allPoints.add(LinePoint(sp, lx, ly, fA, CurveCalculator.PointType.LeftEdge, "", langle, ldist))
                }

                // 右边桩
                if (input.rightOffset != 0.0) {
                    val sa = fA + PI / 2 + input.stakeAngle * PI / 180.0
                    val rx = fX + input.rightOffset * cos(sa)
                    val ry = fY + input.rightOffset * sin(sa)
                    val (rangle, rdist) = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, rx, ry)
                    allPoints.add(LinePoint(sp, rx, ry, fA, CurveCalculator.PointType.RightEdge, "", rangle, rdist))
                }
            }

            // 用本段终点更新下一段起点
            if (si < segs.lastIndex) {
                // This segment's end state seeds the next segment; the last segment needs none.
                val finalResult = combinSub(ss, se, se, preX, preY, preA, startKs, endKs)
                preX = finalResult.x
                preY = finalResult.y
                preA = finalResult.azimuth
            }
        }

        // Positional output: aj receives gammaAngle, tangentA/tangentC the ZH and HZ offsets,
        // ad/dc the A–JD and C–JD lengths, jdb* point B and jdc* point C.
        return ThreePointOutput(
            allPoints,
            e1Rad, e2Rad, e3Rad,
            input.radius, input.spiralLength,
            input.baselineAB, input.baselineBC,
            acDist, gammaAngle,
            spiralOnefinpoint, spiralTwofinpoint,
            curveElements.curveLength, curveElements.circularLength,
            acFinalLength, cdFinalLength,
            zhMile, hyMile, qzMile, yhMile, hzMile,
            bX, bY, cX, cY
        )
    }

    /**
     * Egg-shaped layout with five pieces: entry spiral, circle of radius A, connecting spiral
     * between radii A and B, circle of radius B, and exit spiral. The points are laid out from ZH
     * through calculateSegmentPoints.
     */
    fun calcEggCurve(input: EggCurveInput): EggCurveOutput {
        if (input.radiusA <= 0 || input.radiusB <= 0)
            return EggCurveOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0)
            return EggCurveOutput(errorMessage = "间距必须大于0")

        // All three angles, the azimuth included, are read as packed degrees.minutesseconds
        // through dhhd. calcSCurve, by contrast, converts its azimuth as decimal degrees.
        val alpha = dhhd(input.pjaDeg)
        val beta = dhhd(input.pjbDeg)
        val az = dhhd(input.azimuthDeg)
        // sign follows pjaDeg, and it also flips the edge directions below.
        val sign = if (input.pjaDeg < 0) -1.0 else 1.0

        // Curve A's elements use |alpha| with no offset. Curve B's use |beta| and subtract
        // dp/sin|beta| from its first tangent.
        val curveA = qxySE(input.radiusA, input.spiralLengthA, abs(alpha))
        val curveB = qxySE(input.radiusB, input.spiralLengthB, abs(beta), input.dp)

        // t1 places ZH, and t2 (curve B's first tangent) is only reported. The two second tangents
        // feed the exit point.
        val t1 = curveA.t1
        val t2 = curveB.t1
        val tangent2 = curveA.t2
        val tangentB2 = curveB.t2

        // Each circle loses half the connecting spiral, clamped at zero: a circular length of 120
        // with a connecting spiral of 40 leaves 100.
        val ly1 = max(0.0, curveA.ly - input.compoundSpiralLength / 2.0)
        val ly2 = max(0.0, curveB.ly - input.compoundSpiralLength / 2.0)
        // The total length is the sum of all five pieces in layout order.
        val totalCurveLen = input.spiralLengthA + ly1 + input.compoundSpiralLength + ly2 + input.spiralLengthB

        // ZH lies t1 back from the JD along the reversed azimuth.
        val zhStation = input.jdStation - t1
        val vpX = input.jdX + (t1 * cos(az - Math.PI))
        val vpY = input.jdY + (t1 * sin(az - Math.PI))

        // Stations chain from ZH: HY after spiral A, YH1 after circle A, QZ after the connecting
        // spiral, YH2 after circle B and HZ after spiral B.
        val hyStation = zhStation + input.spiralLengthA
        val yh1Station = hyStation + ly1
        val qzStation = yh1Station + input.compoundSpiralLength
        val yh2Station = qzStation + ly2
        val hzStation = yh2Station + input.spiralLengthB

        // Five segments. Curvature runs 0→1/RA, holds at 1/RA, runs 1/RA→1/RB, holds at 1/RB, then
        // runs 1/RB→0. The sign·length values turn every segment to the same side.
        val segments = listOf(
            SegmentParam(0.0, zhStation, input.radiusA, hyStation, sign * input.spiralLengthA),
            SegmentParam(input.radiusA, hyStation, input.radiusA, yh1Station, sign * ly1),
            SegmentParam(input.radiusA, yh1Station, input.radiusB, qzStation, sign * input.compoundSpiralLength),
            SegmentParam(input.radiusB, qzStation, input.radiusB, yh2Station, sign * ly2),
            SegmentParam(input.radiusB, yh2Station, 0.0, hzStation, sign * input.spiralLengthB)
        )

        // Only the ZH state is given; calculateSegmentPoints derives each later segment's start
        // from it.
        val initialState = CurveState(vpX, vpY, az)

        // Edge direction depends on the side. With sign > 0 the left stake sits at azimuth + 90°
        // and the right at azimuth − 90°; sign < 0 swaps them. Each direction also adds
        // stakeAngle.
        val points = calculateSegmentPoints(
            segments = segments,
            startPoint = initialState,
            interval = input.interval,
            additionalStations = input.addStakes,
            inputIntervalType = input.incrementMode,
            startStationType = input.startMode,
            specialBreakPointsWithNames = listOf(
                Pair(zhStation, "ZH"), Pair(hyStation, "HY"),
                Pair(yh1Station, "YH1"), Pair(qzStation, "QZ"),
                Pair(yh2Station, "YH2"), Pair(hzStation, "HZ")
            ),
            leftOffset = input.leftOffset,
            rightOffset = input.rightOffset,
            stationAngle = input.stakeAngle,
            stationCoordX = input.stationX,
            stationCoordY = input.stationY,
            backSightCoordX = input.backSightX,
            backSightCoordY = input.backSightY,
            includeEndpointStations = true,
            leftAzimuth = { if (sign > 0) it + Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 else it - Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 },
            rightAzimuth = { if (sign > 0) it - Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 else it + Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 }
        )

        // Exit tangent: curve A's second tangent plus curve B's second tangent plus dp/sin|beta|.
        // The point it reaches is reported as jdb.
        val tanHzLen = tangent2 + tangentB2 + input.dp / sin(abs(beta))
        // The exit azimuth turns by |alpha| towards the side given by sign.
        val azOut = az + (sign * abs(alpha))
        val hzX = input.jdX + (tanHzLen * cos(azOut))
        val hzY = input.jdY + (tanHzLen * sin(azOut))

        // Positional fields: baselineAB gets the exit tangent and curveLength the five-piece
        // total.
        return EggCurveOutput(
            points, alpha, beta, input.radiusA, input.radiusB, input.spiralLengthA, input.spiralLengthB,
            input.compoundSpiralLength, t1, t2, ly1, ly2,
            tanHzLen, totalCurveLen, zhStation, hyStation, yh1Station,
            qzStation, yh2Station, hzStation, hzX, hzY
        )
    }

    /**
     * S-curve layout: curve A (spiral, circle, spiral) turns to one side, then curve B turns to
     * the other. Segment start states are first stored in the segment list; each stake is then
     * evaluated on the first segment covering it.
     */
    fun calcSCurve(input: SCurveInput): SCurveOutput {
        if (input.radiusA <= 0 || input.radiusB <= 0) return SCurveOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0) return SCurveOutput(errorMessage = "间距必须大于0")

        // Only the angle magnitudes are used. Curve A's turning side comes from the sign of jaDeg,
        // and curve B turns the opposite way.
        val alpha = dhhd(abs(input.jaDeg))
        val beta = dhhd(abs(input.jbDeg))
        val az = input.azimuthDeg * Math.PI / 180.0
        val sign = if (input.jaDeg >= 0) 1.0 else -1.0

        // qxyS also returns stations around jdStation, but only the tangent and circular lengths
        // are used here.
        val curveA = qxyS(input.jdStation, input.radiusA, input.spiralLengthA, alpha)
        val curveB = qxyS(input.jdStation, input.radiusB, input.spiralLengthB, beta)

        val t1 = curveA.tangentLength
        val t2 = curveB.tangentLength

        val ly1 = curveA.circularLength
        val ly2 = curveB.circularLength

        // The reported baseline is t1 + t2. The curve length is both circles plus two spirals for
        // each curve.
        val totalTangentLength = t1 + t2
        val totalCurveLength = ly1 + ly2 + 2.0 * input.spiralLengthA + 2.0 * input.spiralLengthB

        // ZH lies t1 back from the JD along the reversed azimuth.
        val zhStation = input.jdStation - t1
        val vpX = input.jdX + (t1 * cos(az - Math.PI))
        val vpY = input.jdY + (t1 * sin(az - Math.PI))

        // Stations chain from ZH: HY after spiral A; YH after circle A and the second spiral A; CZ
        // after the first spiral B; HZ after circle B and the last spiral B.
        val hyStation = zhStation + input.spiralLengthA
        val yhStation = zhStation + input.spiralLengthA * 2.0 + ly1
        val czStation = zhStation + input.spiralLengthA * 2.0 + ly1 + input.spiralLengthB
        val hzStation = zhStation + input.spiralLengthA * 2.0 + ly1 + input.spiralLengthB * 2.0 + ly2

        // Six segments; the last three use −sign so curve B turns opposite to curve A. Only the
        // first holds real start coordinates, and the loop below fills in the others.
        val segments = mutableListOf(
            NamedCurveSegment(0.0, zhStation, input.radiusA, hyStation, sign * input.spiralLengthA, vpX, vpY, az, "ZH", ""),
            NamedCurveSegment(input.radiusA, hyStation, input.radiusA, hyStation + ly1, sign * ly1, 0.0, 0.0, 0.0, "HY", ""),
            NamedCurveSegment(input.radiusA, hyStation + ly1, 0.0, yhStation, sign * input.spiralLengthA, 0.0, 0.0, 0.0, "", "YH"),
            NamedCurveSegment(0.0, yhStation, input.radiusB, czStation, -sign * input.spiralLengthB, 0.0, 0.0, 0.0, "CZ", ""),
            NamedCurveSegment(input.radiusB, czStation, input.radiusB, czStation + ly2, -sign * ly2, 0.0, 0.0, 0.0, "HC", ""),
            NamedCurveSegment(input.radiusB, czStation + ly2, 0.0, hzStation, -sign * input.spiralLengthB, 0.0, 0.0, 0.0, "", "HZ")
        )

        // Carry each segment's end position and azimuth over as the start of the next one
        for (i in 0 until segments.size) {
            val segment = segments[i]
            val segStart = segment.startStation
            // A zero-length segment gets its end nudged by 1e-9.
            val segEnd = if (abs(segment.endStation - segment.startStation) < 1e-9) segment.endStation + 1e-9 else segment.endStation
            // 1e-30 stands in for zero curvature on the straight end of a spiral
            var startCurve = if (segment.startRadius > 1e-9) 1.0 / segment.startRadius else 1e-30
            var endCurve = if (segment.endRadius > 1e-9) 1.0 / segment.endRadius else 1e-30
            // Negative lengths flip both curvatures, which reverses the turn.
            if (segment.length < 0.0) {
                endCurve = -endCurve
                startCurve = -startCurve
            }
            // Each segment's end state is written into the next segment with copy, so the stake
            // loop can evaluate any stake from its own segment without walking the chain again.
            // This pass must therefore run before any stakes are evaluated.
            if (i < segments.lastIndex) {
                val state = combinSub(segStart, segEnd, segEnd, segment.startX, segment.startY, segment.startAzimuth, startCurve, endCurve)
                segments[i + 1] = segments[i + 1].copy(startX = state.x, startY = state.y, startAzimuth = state.azimuth)
            }
        }

        val startStation = segments.first().startStation
        val endStation = segments.last().endStation
        val stakes = mutableListOf<Double>()
        // Station rules match generateStations: "整桩号" rounds up to a multiple of the interval,
        // "按起点桩号" lists the start, and otherwise "整桩距" begins one interval in.
        var station = if (input.incrementMode == "整桩号") ceil(startStation / input.interval) * input.interval else startStation
        if (input.startMode == "按起点桩号") {
            if (!hasStakeNear(stakes, startStation)) stakes.add(startStation)
        } else if (input.incrementMode == "整桩距") {
            station = input.interval + startStation
        }
        if (hasStakeNear(stakes, station)) station += input.interval
        while (station <= endStation - 0.001) {
            if (!hasStakeNear(stakes, station)) stakes.add(station)
            station += input.interval
        }
        // The end station is appended once, after the grid loop has stopped 1 mm short of it.
        if (!hasStakeNear(stakes, endStation)) stakes.add(endStation)
        // Add stakes more than 1 mm outside the curve are dropped.
        for (value in input.addStakes) {
            if (!hasStakeNear(stakes, value) && value >= startStation - 0.001 && value <= endStation + 0.001) {
                stakes.add(value)
            }
        }
        // Every segment boundary is listed, so HY, the end of circle A, YH, CZ, HC and HZ are
        // always staked.
        for (segment in segments) {
            if (!hasStakeNear(stakes, segment.startStation)) stakes.add(segment.startStation)
            if (!hasStakeNear(stakes, segment.endStation)) stakes.add(segment.endStation)
        }
        stakes.sort()

        val points = mutableListOf<LinePoint>()
        var index = 0
        for (stake in stakes) {
            // firstOrNull picks the earlier segment for a boundary station, so the station is
            // evaluated at that segment's end. Stakes outside every segment produce no point.
            val segment = segments.firstOrNull { it.startStation - 0.001 <= stake && stake <= it.endStation + 0.001 }
            if (segment != null) {
                val segStart = segment.startStation
                var segEnd = segment.endStation
                if (abs(segment.endStation - segment.startStation) < 1e-9) segEnd += 1e-9
                var startCurve = if (segment.startRadius > 1e-9) 1.0 / segment.startRadius else 1e-30
                var endCurve = if (segment.endRadius > 1e-9) 1.0 / segment.endRadius else 1e-30
                if (segment.length < 0.0) {
                    startCurve = -startCurve
                    endCurve = -endCurve
                }
                val (x, y, rawAzimuth) = combinSub(segStart, segEnd, stake, segment.startX, segment.startY, segment.startAzimuth, startCurve, endCurve)
                var azimuth = rawAzimuth % (Math.PI * 2.0)
                if (azimuth < 0.0) azimuth += Math.PI * 2.0
                // Only ZH, YH and HZ are named, with a 5 mm tolerance. The other boundaries appear
                // as numbered centre stakes.
                val name = when {
                    abs(stake - zhStation) < 0.005 -> "ZH"
                    abs(stake - yhStation) < 0.005 -> "YH"
                    abs(stake - hzStation) < 0.005 -> "HZ"
                    else -> ""
                }
                val stakeout = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, x, y)
                index++
                points.add(
                    LinePoint(
                        stake, x, y, azimuth, PointType.Center,
                        if (name.isEmpty()) "$index 中桩" else "$index $name",
                        stakeout.first, stakeout.second
                    )
                )
                // Edges use the azimuth minus or plus a quarter turn, plus stakeAngle, regardless
                // of which way the curve turns.
                if (input.leftOffset != 0.0) {
                    val angle = azimuth - Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0
                    val leftX = x + input.leftOffset * cos(angle)
                    val leftY = y + input.leftOffset * sin(angle)
                    val leftStakeout = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, leftX, leftY)
                    points.add(LinePoint(stake, leftX, leftY, azimuth, PointType.LeftEdge, "", leftStakeout.first, leftStakeout.second))
                }
                if (input.rightOffset != 0.0) {
                    val angle = azimuth + Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0
                    val rightX = x + input.rightOffset * cos(angle)
                    val rightY = y + input.rightOffset * sin(angle)
                    val rightStakeout = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, rightX, rightY)
                    points.add(LinePoint(stake, rightX, rightY, azimuth, PointType.RightEdge, "", rightStakeout.first, rightStakeout.second))
                }
            }
        }

        // The exit point lies the combined tangent t1 + t2 from the JD, along the azimuth turned
        // by alpha towards curve A's side.
        val azOut = az + sign * alpha
        val endX = input.jdX + (cos(azOut) * totalTangentLength)
        val endY = input.jdY + (sin(azOut) * totalTangentLength)

        // hcStation is the end of circle B (CZ plus ly2), and jdbX/jdbY hold the exit point.
        return SCurveOutput(
            points = points, pja = alpha, pjb = beta, radiusA = input.radiusA, radiusB = input.radiusB, spiralLengthA = input.spiralLengthA, spiralLengthB = input.spiralLengthB,
            tangentA = t1, tangentB = t2, circularLengthA = ly1, circularLengthB = ly2, baselineAB = totalTangentLength, curveLength = totalCurveLength,
            zhStation = zhStation, hyStation = hyStation, czStation = czStation, hcStation = czStation + ly2, hzStation = hzStation,
            jdbX = endX, jdbY = endY
        )
    }

    /**
     * A 1 mm duplicate test used by calcSCurve's station building.
     */
    private fun hasStakeNear(list: List<Double>, station: Double): Boolean {
        return list.any { Math.abs(it - station) < 0.001 }
    }


    /**
     * Constants used by the combo and comprehensive routines.
     */
    private const val HALF_PI = PI / 2.0
    private const val TWO_PI = 2.0 * PI

    // ═══════════════════════════════════════════════════════════════════════
    //  复曲线
    // ═══════════════════════════════════════════════════════════════════════
    fun calcCompoundCurve(input: CompoundCurveInput): CompoundCurveOutput {
        // Compound curve: spiral, circle A, circle B, spiral. Curvature jumps from 1/RA to 1/RB at
        // YH1, with no spiral between the circles.
        fun err(msg: String) = CompoundCurveOutput(errorMessage = msg)
        if (input.radiusA <= 0 || input.radiusB <= 0) return err("半径必须大于0")
        if (input.interval <= 0) return err("间距必须大于0")

        // Both deflections and the azimuth are packed degrees.minutesseconds read through dhhd,
        // and s takes the sign of pjaDeg.
        val pja = dhhd(input.pjaDeg)
        val pjb = dhhd(input.pjbDeg)
        val jdAz = dhhd(input.azimuthDeg)
        val s = if (input.pjaDeg < 0) -1.0 else 1.0

        // For each circle, qxySF gives a tangent from the JD (t1), a second tangent (t2) and the
        // circular length (ly).
        val elA = qxySF(input.radiusA, input.spiralLengthA, abs(pja))
        val elB = qxySF(input.radiusB, input.spiralLengthB, abs(pjb))

        val tangentA = elA.t1
        val tangentB = elB.t1
        // Negative circular lengths are clamped to zero, so the stations never step backwards.
        val la = maxOf(0.0, elA.ly)
        val lb = maxOf(0.0, elB.ly)
        val fullCurveLen = input.spiralLengthA + la + lb + input.spiralLengthB
        // ZH lies tangentA before the JD. The later stations add spiral A, circle A, circle B and
        // spiral B in turn.
        val zhSta = input.jdStation - tangentA
        val hyStaA = zhSta + input.spiralLengthA
        val yh1Sta = hyStaA + la
        val yh2Sta = yh1Sta + lb
        val hzSta = yh2Sta + input.spiralLengthB

        val jdRevAz = jdAz - PI
        // Start state at ZH: tangentA back along the reversed JD azimuth, heading along the JD
        // azimuth.
        val initState = CurveState(input.jdX + cos(jdRevAz) * tangentA, input.jdY + sin(jdRevAz) * tangentA, jdAz)

        // Four segments with signed lengths s·length; the two constant-radius segments meet at
        // YH1.
        val segs = listOf(
            SegmentParam(0.0, zhSta, input.radiusA, hyStaA, s * input.spiralLengthA),
            SegmentParam(input.radiusA, hyStaA, input.radiusA, yh1Sta, s * la),
            SegmentParam(input.radiusB, yh1Sta, input.radiusB, yh2Sta, s * lb),
            SegmentParam(input.radiusB, yh2Sta, 0.0, hzSta, s * input.spiralLengthB)
        )
        // Arguments are positional. The edge directions use calculateSegmentPoints' default
        // lambdas whichever side the curve turns.
        val pts = calculateSegmentPoints(segs, initState, input.interval, input.addStakes,
            input.incrementMode, input.startMode, listOf(zhSta to "ZH", hyStaA to "HY", yh1Sta to "YH1", yh2Sta to "YH2", hzSta to "HZ"),
            input.leftOffset, input.rightOffset, input.stakeAngle, input.stationX, input.stationY, input.backSightX, input.backSightY, true)

        // The exit tangent is the sum of both second tangents and is reported as baselineAB.
        val exitTangent = elA.t2 + elB.t2

        // The exit direction is the JD azimuth turned by |pja| toward side `s`. The exit point
        // lies `exitTangent` along it.
        val exAzimuth = jdAz + s * abs(pja)
        // The exit point's coordinates go to jdbX/jdbY, and curveLength receives the four-piece
        // total.
        return CompoundCurveOutput(
            pts, pja, pjb,
            input.radiusA, input.radiusB, input.spiralLengthA, input.spiralLengthB, tangentA, tangentB, la, lb,
            exitTangent, fullCurveLen,
            zhSta, hyStaA, yh1Sta, yh2Sta, hzSta,
            input.jdX + cos(exAzimuth) * exitTangent,
            input.jdY + exitTangent * sin(exAzimuth)
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  综合曲线
    // ═══════════════════════════════════════════════════════════════════════
    fun calcComprehensiveCurve(input: ComprehensiveCurveInput): ComprehensiveCurveOutput {
        // Symmetric spiral–circle–spiral curve. The spiral length may be zero but not negative.
        fun err(msg: String) = ComprehensiveCurveOutput(errorMessage = msg)
        if (input.radius <= 0) return err("半径必须大于0")
        if (input.spacing <= 0) return err("间距必须大于0")
        if (input.spiralLength < 0) return err("缓和曲线长不能小于0")

        val radius = input.radius
        val l0 = input.spiralLength

        // s carries the turning side from the sign of the deflection before the deflection is
        // converted.
        val s = if (input.deflectionDMS < 0) -1.0 else 1.0

        // 转角取绝对值，转向由 s 表示
        val alphaRad = abs(dhhd(input.deflectionDMS))
        // A deflection that converts to (nearly) zero has no curve and is rejected.
        if (alphaRad <= 1e-12) return err("转角不能为0")

        // The ZH azimuth is also packed degrees.minutesseconds.
        val zhAz = dhhd(input.zhAzimuthDeg)
        val jdSta = input.jdStation

        // qxyS returns all key stations around the JD. With a spiral of 0 it gives a plain circle
        // in which ZH = HY and YH = HZ.
        val el = qxyS(jdSta, radius, l0, alphaRad)
        val zhSta = el.zh
        val hyStaA = el.hy
        val qzStaA = el.qz
        val yhSta = el.yh
        val hzSta = el.hz

        val jdRevAz = zhAz - PI
        val tangent = el.tangentLength
        // ZH lies the tangent length back from the JD, heading along the ZH azimuth.
        val initState = CurveState(input.jdX + cos(jdRevAz) * tangent, input.jdY + sin(jdRevAz) * tangent, zhAz)

        // The circle segment's length is YH − HY, and all lengths are signed by s.
        val segs = listOf(
            SegmentParam(0.0, zhSta, radius, hyStaA, s * l0),
            SegmentParam(radius, hyStaA, radius, yhSta, s * (yhSta - hyStaA)),
            SegmentParam(radius, yhSta, 0.0, hzSta, s * l0)
        )
        val stakeRad = input.stakeAngle * PI / 180.0
        // Only HY and YH are inserted as named special stations. Edge directions depend on s: for
        // s > 0 left is azimuth − 90° and right is +90°, reversed for s < 0, each plus the stake
        // angle.
        val pts = calculateSegmentPoints(segs, initState, input.spacing, input.addStakes,
            input.incrementMode, input.startMode, listOf(hyStaA to "HY", yhSta to "YH"),
            input.leftOffset, input.rightOffset, input.stakeAngle,
            input.stationX, input.stationY, input.backSightX, input.backSightY, true,
            { a -> (if (s > 0.0) a - HALF_PI else a + HALF_PI) + stakeRad },
            { a -> (if (s > 0.0) a + HALF_PI else a - HALF_PI) + stakeRad })

        // Positional fields: tangentCurveDifference gets el.tangentDefect, and the deflection and
        // azimuth are echoed exactly as given.
        return ComprehensiveCurveOutput(
            pts, el.tangentLength, el.curveLength, el.externalDistance, el.tangentDefect,
            radius, input.deflectionDMS, input.jdStation, l0, input.zhAzimuthDeg, input.jdX, input.jdY,
            zhSta, hyStaA, qzStaA, yhSta, hzSta
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  道路组合线元驱动
    // ═══════════════════════════════════════════════════════════════════════
    fun calcCombo(input: ComboInput): ComboOutput {
        // Element chain: each consecutive pair of elements becomes a segment from the first
        // station to the second. The radii come from both elements and the direction from the
        // first.
        if (input.elements.size < 2) return ComboOutput(errorMessage = "至少需要 2 个线元")
        // A non-positive interval falls back to 5 m.
        val interval = if (input.interval > 0) input.interval else 5.0

        val segs = mutableListOf<SegmentParam>()
        for ((first, second) in input.elements.zipWithNext()) {
            // Pairs whose station does not advance by more than 1 mm are dropped. A direction of
            // −1 on the first element negates the length, so the segment turns the other way.
            var length = second.station - first.station
            if (length > 0.001) {
                if (first.direction == -1) length = -length
                segs.add(SegmentParam(first.radius, first.station, second.radius, second.station, length))
            }
        }
        // If every pair was dropped, there is nothing to lay out.
        if (segs.isEmpty()) return ComboOutput(errorMessage = "无有效线元段")

        // 每段起点的坐标与方位角
        val startStates = mutableListOf(CurveState(input.startX, input.startY, input.startAzimuthDeg * PI / 180.0))
        // Walks the segments once to record each one's start state; the state after one segment
        // becomes the next one's start. The initial azimuth is decimal degrees converted to
        // radians.
        var prevState = startStates.first()
        segs.forEachIndexed { i, seg ->
            val (startCurve, endCurve) = segmentCurves(seg)
            val segEnd = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            prevState = combinSub(seg.startStation, segEnd, segEnd, prevState.x, prevState.y, prevState.azimuth, startCurve, endCurve)
            if (i < segs.lastIndex) startStates.add(prevState)
        }

        val startStation = segs.first().startStation
        val endStation = segs.last().endStation
        // Element stations within the chain are passed as special stations, so they are inserted
        // inside the range.
        val elementStations = input.elements.map { it.station }
            .filter { it >= startStation - 0.001 && it <= endStation + 0.001 }
        // Add stakes arrive as typed text. Full-width commas are normalized, and entries that do
        // not parse as stations (K1+200 or plain numbers) are dropped.
        val addStakes = input.addStake.replace("，", ",").split(",")
            .mapNotNull { parseStationValue(it.trim()) }
        // Only the exact start mode "按整桩距" is passed through; every other value becomes "按起点桩号".
        val stations = generateStationsFull(startStation, endStation, interval, elementStations, addStakes,
            input.incrementMode, if (input.startStakeMode == "按整桩距") "按整桩距" else "按起点桩号")

        // Maps each element station to its number. When stations repeat, the later element's
        // number wins, because associate keeps the last pair.
        val numberByStation = input.elements.associate { it.station to it.number }

        val points = mutableListOf<LinePoint>()
        val stakeRad = input.stakeAngle * PI / 180.0
        var index = 0
        for (station in stations) {
            // The first segment covering the station is used, so a boundary station is evaluated
            // at the end of the earlier segment.
            val segIndex = segs.indexOfFirst { it.startStation - 0.001 <= station && station <= it.endStation + 0.001 }
            if (segIndex < 0) continue
            val seg = segs[segIndex]
            val segStart = startStates[segIndex]
            val (startCurve, endCurve) = segmentCurves(seg)
            val segEnd = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            val state = combinSub(seg.startStation, segEnd, station, segStart.x, segStart.y, segStart.azimuth, startCurve, endCurve)
            var azimuth = state.azimuth % TWO_PI
            if (azimuth < 0) azimuth += TWO_PI
            val stake = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, state.x, state.y)

            // 线元编号为空或为 "QD" 时使用序号
            val name = numberByStation.entries.firstOrNull { abs(station - it.key) < 0.01 }?.value
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { it != "QD" }
                ?: "%03d".format(index + 1)

            // The name is an element number found within 1 cm of the station, unless it is blank
            // or "QD". Otherwise it is a zero-padded running number (001, 002…) that counts centre
            // stakes from one.
            points.add(LinePoint(station, state.x, state.y, azimuth, PointType.Center, "$name 中桩", stake.first, stake.second))

            // Edges appear only for positive offsets, and their labels append the offset to one
            // decimal place.
            if (input.leftOffset > 0) {
                val leftAz = azimuth - HALF_PI + stakeRad
                val leftX = state.x + input.leftOffset * cos(leftAz)
                val leftY = state.y + input.leftOffset * sin(leftAz)
                val leftStake = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, leftX, leftY)
                points.add(LinePoint(station, leftX, leftY, azimuth, PointType.LeftEdge,
                    "$name 左%.1f".format(input.leftOffset), leftStake.first, leftStake.second))
            }
            if (input.rightOffset > 0) {
                val rightAz = azimuth + HALF_PI + stakeRad
                val rightX = state.x + input.rightOffset * cos(rightAz)
                val rightY = state.y + input.rightOffset * sin(rightAz)
                val rightStake = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, rightX, rightY)
                points.add(LinePoint(station, rightX, rightY, azimuth, PointType.RightEdge,
                    "$name 右%.1f".format(input.rightOffset), rightStake.first, rightStake.second))
            }
            index++
        }

        // The summary rows echo the inputs with fixed decimals, including the interval after the 5
        // m fallback.
        val info = listOf(
            "起点X" to "%.3f".format(input.startX),
            "起点Y" to "%.3f".format(input.startY),
            "起点方位角" to "%.4f°".format(input.startAzimuthDeg),
            "点间距" to "%.1fm".format(interval),
            "左边距" to "%.1fm".format(input.leftOffset),
            "右边距" to "%.1fm".format(input.rightOffset),
        )
        return ComboOutput(points, info)
    }

    /**
     * Ramp layout from table rows. Rows are grouped by ramp name, calcSingleRamp computes each
     * group, and all points are concatenated in sorted name order.
     */
    fun calcRamp(
        rows: List<RampRowInput>,
        leftOffset: Double, rightOffset: Double, interval: Double,
        addStake: String = "", stakeAngle: Double = 0.0,
        stationX: Double = 0.0, stationY: Double = 0.0,
        backSightX: Double = 0.0, backSightY: Double = 0.0
    ): RampOutput {
        // Rows without a ramp name belong to the last named ramp above them
        val groups = LinkedHashMap<String, MutableList<RampRowInput>>()
        // Rows before the first named row belong to no group and are ignored.
        var currentName = ""
        for (row in rows) {
            val name = row.rampName.trim()
            if (name.isNotEmpty()) {
                currentName = name
            }
            if (currentName.isNotEmpty()) {
                groups.getOrPut(currentName) { mutableListOf() }
                    .add(if (name.isNotEmpty()) row else row.copy(rampName = currentName))
            }
        }

        val results = mutableListOf<LinePoint>()
        // Ramps are processed in string order of their names, not table order, and a non-positive
        // interval becomes 20 m.
        for (name in groups.keys.sorted()) {
            val output = calcSingleRamp(
                name, groups[name] ?: emptyList(), leftOffset, rightOffset, addStake, stakeAngle,
                if (interval > 0.0) interval else 20.0, stationX, stationY, backSightX, backSightY
            )
            results.addAll(output.points)
        }
        // The summary reports the group count, plus the offsets and interval to one decimal place.
        val summary = listOf(
            "匝道数" to groups.size.toString(),
            "左边距" to String.format("%.1f", leftOffset),
            "右边距" to String.format("%.1f", rightOffset),
            "点间距" to String.format("%.1f", if (interval > 0.0) interval else 20.0)
        )
        return RampOutput(results, summary)
    }

    /**
     * One ramp. The first row fixes the start point, azimuth and start radius. Each later row
     * closes a segment at its end station, with its own radius and direction. Segment start states
     * are chained once, then every station is evaluated on its segment.
     */
    private fun calcSingleRamp(
        rampName: String,
        segs: List<RampRowInput>,
        leftOffset: Double,
        rightOffset: Double,
        addStake: String,
        stakeAngle: Double,
        interval: Double,
        stationX: Double,
        stationY: Double,
        backSightX: Double,
        backSightY: Double
    ): RampOutput {
        // A ramp needs a start row and at least one segment row; otherwise it contributes no
        // points.
        if (segs.size < 2) return RampOutput()
        // The first row holds the start point and azimuth, the following rows the segments
        val startRow = segs.first()
        // Rows whose end station is missing, unparseable or not positive are dropped before the
        // segments are built.
        val segmentRows = segs.drop(1).filter { (it.endStation.toDoubleOrNull() ?: 0.0) > 0.0 }
        if (segmentRows.isEmpty()) return RampOutput()

        val segments = mutableListOf<SegmentParam>()
        segmentRows.forEachIndexed { i, row ->
            val endStation = row.endStation.toDoubleOrNull() ?: 0.0
            // The first segment starts at station 0, and each later one at the previous kept row's
            // end station.
            val startStation = if (i != 0) segmentRows[i - 1].endStation.toDoubleOrNull() ?: 0.0 else 0.0
            // The length is the absolute difference. Segments shorter than 1 mm are skipped, but
            // the next segment still starts at this row's end station.
            val length = abs(endStation - startStation)
            if (length >= 0.001) {
                val endRadius = row.radius.toDoubleOrNull() ?: 0.0
                // The start radius comes from the previous row (the start row for the first
                // segment). Unparsed radii become 0, which segmentCurves treats as straight.
                val startRadius = (if (i == 0) startRow else segmentRows[i - 1]).radius.toDoubleOrNull() ?: 0.0
                // Right turns get a positive signed length, left turns a negative one
                val sign = if (row.direction.contains("右")) 1.0 else -1.0
                segments.add(SegmentParam(startRadius, startStation, endRadius, endStation, sign * length))
            }
        }
        if (segments.isEmpty()) return RampOutput()

        // Start coordinates and azimuth come from the first row. The azimuth is packed
        // degrees.minutesseconds read through dhhd, and unparseable values become 0.
        var state = CurveState(
            startRow.startX.toDoubleOrNull() ?: 0.0,
            startRow.startY.toDoubleOrNull() ?: 0.0,
            dhhd(startRow.azimuth.toDoubleOrNull() ?: 0.0)
        )
        // Start state of every segment
        val segmentStarts = mutableListOf(state)
        // Each segment's end state becomes the next segment's start.
        segments.forEachIndexed { i, seg ->
            val (startCurve, endCurve) = segmentCurves(seg)
            state = combinSub(seg.startStation, seg.endStation, seg.endStation, state.x, state.y, state.azimuth, startCurve, endCurve)
            if (i < segments.lastIndex) {
                segmentStarts.add(state)
            }
        }

        val pointNames = rampPointNames(segments)
        // The start, the end and the named main-point stations are forced into the list;
        // distinct() only removes exact repeats.
        val fixedStations = (listOf(segments.first().startStation, segments.last().endStation) + pointNames.keys).distinct()
        val extraStations = addStake.replace("，", ",").split(",")
            .mapNotNull { parseStationValue(it.trim()) }
        // Ramps always use "整桩号" and "按起点桩号", whatever the caller's settings.
        val stationsList = generateStationsFull(
            segments.first().startStation, segments.last().endStation, interval,
            fixedStations, extraStations, "整桩号", "按起点桩号"
        )

        val results = mutableListOf<LinePoint>()
        val skew = Math.PI * stakeAngle / 180.0
        var autoStakeIdx = 0
        for (sta in stationsList) {
            val containing = segments.withIndex()
                .filter { sta in it.value.startStation - 0.001..it.value.endStation + 0.001 }
            if (containing.isEmpty()) continue
            // A station on a segment boundary is computed on the following segment
            val (segIdx, seg) = if (containing.size > 1) {
                // When a station lies in two segments, it takes the first one that starts more
                // than 1 mm before it. At a shared boundary that is the segment ending there. If
                // none qualifies, the first match is used.
                containing.firstOrNull { sta > it.value.startStation + 0.001 } ?: containing.first()
            } else containing.first()
            val (startCurve, endCurve) = segmentCurves(seg)
            // The point is evaluated from the stored start state of the chosen segment.
            val csub = combinSub(
                seg.startStation, seg.endStation, sta,
                segmentStarts[segIdx].x, segmentStarts[segIdx].y, segmentStarts[segIdx].azimuth,
                startCurve, endCurve
            )
            var azimuth = csub.azimuth % (2 * Math.PI)
            if (azimuth < 0.0) azimuth += 2 * Math.PI

            // autoStakeIdx counts every centre stake, named or not, so the numbered labels skip
            // the numbers that named points used up.
            autoStakeIdx++
            val stationLabel = pointNames.entries.firstOrNull { abs(sta - it.key) < 0.001 }?.value
                ?: String.format("%03d", autoStakeIdx)
            val label = "$rampName $stationLabel"

            // centerFieldX receives the horizontal angle and centerFieldY the distance from
            // calcFieldStakeout.
            val (centerFieldX, centerFieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, csub.x, csub.y)
            results.add(LinePoint(sta, csub.x, csub.y, azimuth, PointType.Center, label, centerFieldX, centerFieldY, rampName))

            if (leftOffset > 0.0) {
                // Subtracting the vector at azimuth + 90° + skew is the same as adding one at
                // azimuth − 90° + skew, so the left stake sits where the other routines put it.
                val leftAngle = azimuth + Math.PI / 2 + skew
                val leftX = csub.x - cos(leftAngle) * leftOffset
                val leftY = csub.y - sin(leftAngle) * leftOffset
                val (fieldX, fieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, leftX, leftY)
                results.add(LinePoint(sta, leftX, leftY, azimuth, PointType.LeftEdge, String.format("$label 左%.1f", leftOffset), fieldX, fieldY, rampName))
            }
            if (rightOffset > 0.0) {
                // The right edge adds the vector at azimuth + 90° + skew.
                val rightAngle = azimuth + Math.PI / 2 + skew
                val rightX = csub.x + cos(rightAngle) * rightOffset
                val rightY = csub.y + sin(rightAngle) * rightOffset
                val (fieldX, fieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, rightX, rightY)
                results.add(LinePoint(sta, rightX, rightY, azimuth, PointType.RightEdge, String.format("$label 右%.1f", rightOffset), fieldX, fieldY, rampName))
            }
        }
        return RampOutput(results)
    }

    // Names the main points (ZH, HY, YH, HZ) at the segment stations
    private fun rampPointNames(segments: List<SegmentParam>): Map<Double, String> {
        // Keys are stations and values are main-point names; insertion order is kept.
        val names = LinkedHashMap<Double, String>()
        fun hasStation(station: Double): Boolean = names.keys.any { abs(it - station) < 0.001 }
        fun putIfAbsent(station: Double, name: String) {
            if (!hasStation(station)) {
                names[station] = name
            }
        }
        for (seg in segments) {
            val rStart = abs(seg.startRadius)
            val rEnd = abs(seg.endRadius)
            // Zero-length rows only name their end: HY for a straight-to-curve change, YH for a
            // curve-to-straight change.
            if (abs(seg.endStation - seg.startStation) < 0.001) {
                if (rStart < 0.001 && rEnd > 0.001) {
                    names[seg.endStation] = "HY"
                } else if (rStart > 0.001 && rEnd < 0.001) {
                    names[seg.endStation] = "YH"
                }
                continue
            }
            // Straight-to-curve spiral: its end becomes HY (overwriting any name), and its start
            // becomes ZH unless a name already exists within 1 mm.
            if (rStart < 0.001 && rEnd > 0.001) {
                names[seg.endStation] = "HY"
                putIfAbsent(seg.startStation, "ZH")
            } else if (rStart > 0.001 && rEnd < 0.001) {
                // Curve-to-straight spiral: its start becomes YH, and its end becomes HZ if no
                // name is there yet.
                names[seg.startStation] = "YH"
                putIfAbsent(seg.endStation, "HZ")
            } else if (rStart > 0.001 && rEnd > 0.001 && abs(rStart - rEnd) > 0.001) {
                putIfAbsent(seg.startStation, "HY")
                putIfAbsent(seg.endStation, "YH")
            }
        }
        return names
    }

    /**
     * JD-chain layout: fits a curve at each intersection point from its radius and spiral lengths,
     * strings lines and curves into one chained element list, then stakes every station on it.
     * Stations run continuously from the first JD's station. The other rows' stations only appear
     * in the summary.
     */
    fun calcJDFullLayout(input: JDFullInput): JDFullOutput {
        if (input.jdRows.size < 2) {
            return JDFullOutput(errorMessage = "至少需要 2 个交点")
        }
        // A non-positive interval falls back to 20 m.
        val interval = if (input.interval > 0.0) input.interval else 20.0
        // JdData.x takes the row's jdY and JdData.y its jdX, so all chain geometry runs in a
        // swapped frame. Every LinePoint swaps the coordinates back.
        val jds = input.jdRows.map { row ->
            JdData(
                row.jdName.trim(),
                row.jdY,
                row.jdX,
                row.station.trim(),
                row.radius,
                row.ls1,
                row.ls2,
                row.turnDirection
            )
        }
        val jdSize = jds.size
        val segCount = jdSize - 1
        // Direction of each JD-to-JD leg in the swapped frame, counter-clockwise from the +x axis.
        val segAz = (0 until segCount).map { i ->
            atan2(jds[i + 1].y - jds[i].y, jds[i + 1].x - jds[i].x)
        }
        // Azimuths are given in degrees from north; 0.0 means "not set"
        val startDirection = if (input.startAzimuthDeg == 0.0) {
            null
        } else {
            // A bearing θ in degrees becomes 90° − θ in the swapped frame: 30° gives 60°, about
            // 1.047 rad.
            normalizeRadians((90.0 - input.startAzimuthDeg) * PI / 180.0)
        }
        val endDirection = if (input.endAzimuthDeg == 0.0) {
            null
        } else {
            normalizeRadians((90.0 - input.endAzimuthDeg) * PI / 180.0)
        }

        // One optional curve per JD; null means the route passes straight through that JD.
        val curves = MutableList<JdCurveInfo?>(jdSize) { null }

        // The first JD gets a curve only when a start azimuth is given, turning from that azimuth
        // onto the first leg.
        if (startDirection != null && jdSize > 1) {
            val ipAzBeyondStart = segAz[0]
            // turnByDirection returns a signed turn that is positive for a counter-clockwise turn
            // in this frame.
            val turn = turnByDirection(jds[0].turnDirection, startDirection, ipAzBeyondStart)
            computeJdCurveInfo(jds[0], turn)?.let { base ->
                curves[0] = base.copy(
                    zhX = jds[0].x - base.t1 * cos(startDirection),
                    zhY = jds[0].y - base.t1 * sin(startDirection),
                    hzX = jds[0].x + base.t2 * cos(ipAzBeyondStart),
                    hzY = jds[0].y + base.t2 * sin(ipAzBeyondStart),
                    azIn = startDirection,
                    azOut = ipAzBeyondStart
                )
            }
        }
        // Interior JDs turn from the incoming leg to the outgoing leg. ZH lies t1 back along the
        // incoming leg and HZ lies t2 along the outgoing one.
        for (i in 1 until segCount) {
            val az1 = segAz[i - 1]
            val az2 = segAz[i]
            val turn = turnByDirection(jds[i].turnDirection, az1, az2)
            computeJdCurveInfo(jds[i], turn)?.let { base ->
                curves[i] = base.copy(
                    zhX = jds[i].x - base.t1 * cos(az1),
                    zhY = jds[i].y - base.t1 * sin(az1),
                    hzX = jds[i].x + base.t2 * cos(az2),
                    hzY = jds[i].y + base.t2 * sin(az2),
                    azIn = az1,
                    azOut = az2
                )
            }
        }
        // The last JD gets a curve only when an end azimuth is given, turning from the last leg
        // onto it.
        if (endDirection != null && jdSize > 1) {
            val lastJd = jds.last()
            val prevDirection = normalizeRadians(segAz[jdSize - 2])
            computeJdCurveInfo(lastJd, turnByDirection(lastJd.turnDirection, prevDirection, endDirection))?.let { base ->
                curves[jdSize - 1] = base.copy(
                    zhX = lastJd.x - base.t1 * cos(prevDirection),
                    zhY = lastJd.y - base.t1 * sin(prevDirection),
                    hzX = lastJd.x + base.t2 * cos(endDirection),
                    hzY = lastJd.y + base.t2 * sin(endDirection),
                    azIn = prevDirection,
                    azOut = endDirection
                )
            }
        }

        val elements = mutableListOf<JdChainElement>()
        // Chainage starts at the first JD's parsed station (0 if unparseable) and afterwards
        // accumulates from the element lengths.
        var runningStation = parseStationValue(jds[0].stationRaw) ?: 0.0
        curves[0]?.let { curve ->
            val zhStation = runningStation - curve.t1
            // With a curve at the first JD, the chain starts at its ZH, t1 before that JD's
            // station.
            addCurve(elements, curve, jds[0].name, zhStation)
            runningStation = zhStation + curve.curveLength
        }

        for (i in 0 until segCount) {
            // Each leg runs from the previous curve's HZ (or the JD itself) to the next curve's ZH
            // (or the next JD).
            val startPoint = curves[i]?.let { it.hzX to it.hzY } ?: (jds[i].x to jds[i].y)
            val next = curves[i + 1]
            val endPoint = next?.let { it.zhX to it.zhY } ?: (jds[i + 1].x to jds[i + 1].y)
            val linLen = sqrt((endPoint.first - startPoint.first).let { it * it } + (endPoint.second - startPoint.second).let { it * it })
            // Straights of 0.1 m or less are omitted, so curves that meet or overlap are chained
            // directly.
            if (linLen > 0.1) {
                val linEnd = runningStation + linLen
                elements.add(
                    JdChainElement(
                        "line", runningStation, linEnd,
                        startPoint.first, startPoint.second,
                        atan2(endPoint.second - startPoint.second, endPoint.first - startPoint.first),
                        linLen, jds[i].name
                    )
                )
                runningStation = linEnd
            }
            // The next JD's curve is appended after the straight, and the chainage advances by the
            // curve's full length.
            if (next != null) {
                addCurve(elements, next, jds[i + 1].name, runningStation)
                runningStation += next.curveLength
            }
        }

        if (elements.isEmpty()) {
            return JDFullOutput(errorMessage = "无有效路线元素")
        }

        // Element start and end stations, plus the midpoint of each circle element, become special
        // stations.
        val boundaries = mutableListOf<Double>()
        elements.forEach { e ->
            boundaries.add(e.ss)
            boundaries.add(e.es)
            if (e.type == "circle" && e.es - e.ss > 0.01) {
                boundaries.add(e.ss + (e.es - e.ss) / 2.0)
            }
        }
        val addStakes = input.addStake
            .replace("，", ",")
            .split(",")
            .mapNotNull { parseStationValue(it.trim()) }
        // Unlike the ramp routine, this one uses the caller's increment and start modes.
        val mainStations = generateStationsFull(
            elements.first().ss, elements.last().es,
            interval, boundaries,
            addStakes,
            input.incrementMode, input.startStakeMode
        )
        // Main points are derived from the element list, independently of the station grid.
        val mainPoints = jdFullMainPoints(elements)
        val points = mutableListOf<LinePoint>()
        val stakeAngleRad = input.stakeAngle * PI / 180.0

        var pointIdx = 0
        for (station in mainStations) {
            // lastOrNull picks the later element at a shared boundary, so a boundary station is
            // evaluated at the start of the next element. Stations outside every element are
            // skipped.
            val elemIdx = elements.indices.lastOrNull { idx ->
                station >= elements[idx].ss - 0.001 && station <= elements[idx].es + 0.001
            } ?: continue
            val element = elements[elemIdx]
            val coords = calcJdStationCoords(station, element)
            // Swap back: the frame's y becomes coordX and its x becomes coordY.
            val px = coords.y
            val py = coords.x
            // coords.azimuth is counter-clockwise from east (the swapped frame); stakes carry the
            // bearing clockwise from north, as every other curve does.
            val bearing = jdBearing(coords.azimuth)
            // pointIdx counts every staked station, and the names come from jdFullPointName.
            val name = jdFullPointName(station, elemIdx, elements, pointIdx)
            val (fAngle, fDist) = calcFieldStakeout(
                input.stationX, input.stationY, input.backSightX, input.backSightY, px, py
            )
            points.add(LinePoint(station, px, py, bearing, PointType.Center, name, fAngle, fDist))

            if (input.leftOffset != 0.0) {
                // In the counter-clockwise frame the left edge lies at azimuth + 90° and the right
                // at azimuth − 90°, each plus the stake angle. Offsets apply when non-zero, and
                // the coordinates are swapped back both for the stakeout and for the stored point.
                val leftAngle = coords.azimuth + PI / 2.0 + stakeAngleRad
                val lx = coords.x + input.leftOffset * cos(leftAngle)
                val ly = coords.y + input.leftOffset * sin(leftAngle)
                val (la, ld) = calcFieldStakeout(
                    input.stationX, input.stationY, input.backSightX, input.backSightY, ly, lx
                )
                points.add(LinePoint(station, ly, lx, bearing, PointType.LeftEdge, "", la, ld))
            }
            if (input.rightOffset != 0.0) {
                val rightAngle = coords.azimuth - PI / 2.0 + stakeAngleRad
                val rx = coords.x + input.rightOffset * cos(rightAngle)
                val ry = coords.y + input.rightOffset * sin(rightAngle)
                val (ra, rd) = calcFieldStakeout(
                    input.stationX, input.stationY, input.backSightX, input.backSightY, ry, rx
                )
                points.add(LinePoint(station, ry, rx, bearing, PointType.RightEdge, "", ra, rd))
            }
            pointIdx++
        }

        // The route length is the spread of the centre-stake stations.
        val centerPoints = points.filter { it.type == PointType.Center }
        val maxS = centerPoints.maxOfOrNull { it.station } ?: 0.0
        val minS = centerPoints.minOfOrNull { it.station } ?: 0.0
        val length = maxS - minS
        val curveElements = mutableListOf<JDFullCurveElementSummary>()
        // Writes one summary row per JD that has a curve. A positive turn is shown as "左偏",
        // anything else as "右偏".
        curves.forEachIndexed { index, curve ->
            if (curve != null) {
                val jd = jds[index]
                val station = parseStationValue(jd.stationRaw) ?: 0.0
                curveElements.add(
                    JDFullCurveElementSummary(
                        jd.name,
                        formatStation(station),
                        "%.1f".format(curve.radius),
                        if (curve.turn > 0.0) "左偏" else "右偏",
                        "%.3f".format(curve.t1),
                        "%.3f".format(curve.t2),
                        "%.3f".format(curve.curveLength),
                        "%.3f".format(curve.externalDistance),
                        "%.3f".format(curve.ly)
                    )
                )
            }
        }
        // The JD count drops by one when the last JD has no curve.
        val summary = listOf(
            "交点数" to "${jdSize - if (curves.last() == null) 1 else 0}个",
            "路线总长" to "%.3fm".format(length),
            "逐桩数量" to "${centerPoints.size}个"
        )
        return JDFullOutput(points, mainPoints, summary, curveElements)
    }

    /**
     * Signed turn between two directions. The magnitude is the smaller angle between them (≤ π).
     * "左偏" makes it positive, "右偏" makes it negative, and anything else lets calcTurn decide.
     * Example: directions 0.1 and 6.2 rad differ by 6.1, which folds to ≈ 0.183; with no explicit
     * side, calcTurn gives −0.183.
     */
    private fun turnByDirection(turnDirection: String, startDirection: Double, endDirection: Double): Double {
        var turn = abs(endDirection - startDirection)
        if (turn > PI) {
            turn = 2.0 * PI - turn
        }
        return when {
            turnDirection.contains("左偏") -> turn
            turnDirection.contains("右偏") -> -turn
            else -> calcTurn(startDirection, endDirection)
        }
    }

    /**
     * Appends the elements for one JD's curve, starting at chain station svdk. The curve is either
     * a single circle or spiral_in, circle and spiral_out, each added only when its length exceeds
     * 1e-6.
     */
    private fun addCurve(
        elements: MutableList<JdChainElement>,
        info: JdCurveInfo,
        jdName: String,
        svdk: Double
    ) {
        if (info.isSimpleCircle) {
            // The circle's centre lies R from ZH, perpendicular to the entry azimuth on the
            // dirSign side.
            val centerAngle = info.azIn + info.dirSign * PI / 2.0
            elements += JdChainElement(
                "circle",
                svdk,
                svdk + info.ly,
                info.zhX,
                info.zhY,
                normalizeRadians(info.azIn),
                info.ly,
                jdName,
                info.radius,
                0.0,
                0.0,
                info.ly,
                info.dirSign,
                info.zhX + info.radius * cos(centerAngle),
                info.zhY + info.radius * sin(centerAngle),
                info.azIn,
                info.azOut,
                info.zhX,
                info.zhY,
                info.hzX,
                info.hzY
            )
        } else {
            // HY's position comes from numerical spiral integration over the full ls1, rotated
            // into the entry azimuth with the lateral part signed by dirSign.
            val (zhhyX, zhhyY) = spiralCoordsNumerical(info.ls1, info.radius, info.ls1)
            val zhhyX2 = info.zhX + zhhyX * cos(info.azIn) -
                info.dirSign * zhhyY * sin(info.azIn)
            val zhhyY2 = info.zhY + zhhyX * sin(info.azIn) +
                info.dirSign * zhhyY * cos(info.azIn)
            // The tangent at HY turns by ls1/(2R); ls1 = 60 and R = 300 give 0.1 rad.
            val zhhyAngle = normalizeRadians(
                info.azIn + info.dirSign * info.ls1 / (2.0 * info.radius)
            )
            // The centre lies R from HY, perpendicular to that tangent. Both spiral elements store
            // it as well.
            val centerAngle = zhhyAngle + info.dirSign * PI / 2.0
            val curveX = zhhyX2 + info.radius * cos(centerAngle)
            val curveY = zhhyY2 + info.radius * sin(centerAngle)

            // currentSvdk advances by every piece's length even when the piece is skipped, so each
            // element's ss/es still line up with ZH + ls1 + ly + ls2 along the chain.
            var currentSvdk = svdk

            // ls1 缓和曲线 (spiral_in)
            if (info.ls1 > 1e-6) {
                // spiral_in starts at ZH on the entry azimuth and ends at ZH + ls1 in chainage.
                elements += JdChainElement(
                    "spiral_in",
                    currentSvdk,
                    currentSvdk + info.ls1,
                    info.zhX,
                    info.zhY,
                    normalizeRadians(info.azIn),
                    info.ls1,
                    jdName,
                    info.radius,
                    info.ls1,
                    info.ls2,
                    info.ly,
                    info.dirSign,
                    curveX,
                    curveY,
                    info.azIn,
                    info.azOut,
                    info.zhX,
                    info.zhY,
                    info.hzX,
                    info.hzY
                )
            }
            currentSvdk += info.ls1

            // ly 圆曲线 (circle)
            if (info.ly > 1e-6) {
                // The circle element starts at HY on the HY tangent; calcJdStationCoords rotates
                // that start point about the stored centre.
                elements += JdChainElement(
                    "circle",
                    currentSvdk,
                    currentSvdk + info.ly,
                    zhhyX2,
                    zhhyY2,
                    normalizeRadians(zhhyAngle),
                    info.ly,
                    jdName,
                    info.radius,
                    info.ls1,
                    info.ls2,
                    info.ly,
                    info.dirSign,
                    curveX,
                    curveY,
                    info.azIn,
                    info.azOut,
                    info.zhX,
                    info.zhY,
                    info.hzX,
                    info.hzY
                )
            }
            currentSvdk += info.ly

            // ls2 缓和曲线 (spiral_out)
            if (info.ls2 > 1e-6) {
                val lastEl = elements.lastOrNull()
                // spiral_out starts where the previous element ends, as computed by
                // calcJdStationCoords. Without a previous element it falls back to HY.
                val hyState = lastEl?.let { calcJdStationCoords(it.es, it) }
                val hyX = hyState?.x ?: zhhyX2
                val hyY = hyState?.y ?: zhhyY2
                val hyAz = hyState?.azimuth ?: zhhyAngle

                // spiral_out's coordinates are computed backwards from HZ, so its start fields
                // only describe the element.
                elements += JdChainElement(
                    "spiral_out",
                    currentSvdk,
                    currentSvdk + info.ls2,
                    hyX,
                    hyY,
                    hyAz,
                    info.ls2,
                    jdName,
                    info.radius,
                    info.ls1,
                    info.ls2,
                    info.ly,
                    info.dirSign,
                    curveX,
                    curveY,
                    info.azIn,
                    info.azOut,
                    info.zhX,
                    info.zhY,
                    info.hzX,
                    info.hzY
                )
            }
        }
    }

    /**
     * Builds the main-point list: curve elements are grouped by JD name, and the ZH/HY/QZ/YH/HZ or
     * ZY/QZ/YZ points are computed on them.
     */
    private fun jdFullMainPoints(elements: List<JdChainElement>): List<LinePoint> {
        val points = mutableListOf<LinePoint>()
        // Lines and unnamed elements are excluded, and JDs that share a name fall into one group.
        val groups = elements
            .filter { it.type != "line" && it.jdName.isNotBlank() }
            .groupBy { it.jdName }

        groups.values.forEach { jdEls ->
            val sorted = jdEls.sortedWith(JdChainStartStationComparator())
            // The group's first spiral_in, first circle and last spiral_out are the ones used.
            val sp1 = sorted.firstOrNull { it.type == "spiral_in" }
            val cir = sorted.firstOrNull { it.type == "circle" }
            val sp2 = sorted.lastOrNull { it.type == "spiral_out" }

            // With an entry spiral, ZH and HY are its two ends; otherwise the circle's start is
            // ZY.
            if (sp1 != null) {
                addPoint(points, sp1, "ZH", sp1.ss)
                addPoint(points, sp1, "HY", sp1.es)
            } else if (cir != null) {
                addPoint(points, cir, "ZY", cir.ss)
            }

            // QZ is the midpoint of the circle element, which is the middle of the circular part,
            // not of the whole curve when the spirals differ.
            if (cir != null) {
                addPoint(points, cir, "QZ", cir.ss + (cir.es - cir.ss) / 2.0)
            }

            // With an exit spiral, YH and HZ are its two ends; otherwise the circle's end is YZ.
            if (sp2 != null) {
                addPoint(points, sp2, "YH", sp2.ss)
                addPoint(points, sp2, "HZ", sp2.es)
            } else if (cir != null) {
                addPoint(points, cir, "YZ", cir.es)
            }
        }

        // Drops repeats by name plus station to 3 decimals; HashSet.add returns false for a key
        // already seen.
        val seen = HashSet<String>()
        return points.filter {
            val key = "${it.name}:${"%.3f".format(it.station)}"
            seen.add(key)
        }
    }

    /** A counter-clockwise-from-east angle of the JD frame as a bearing from north in [0, 2π). */
    private fun jdBearing(angle: Double): Double = ((PI / 2.0 - angle) % (2.0 * PI) + 2.0 * PI) % (2.0 * PI)

    /**
     * Adds one named main point, clamped into its element's range and swapped back to the input
     * frame. It carries a bearing but no stakeout values.
     */
    private fun addPoint(
        points: MutableList<LinePoint>,
        element: JdChainElement,
        label: String,
        station: Double
    ) {
        if (element.jdName.isBlank()) return
        // Clamping keeps a rounding overshoot from evaluating an element outside its own range.
        val clampedStation = station.coerceIn(element.ss, element.es)
        val state = calcJdStationCoords(clampedStation, element)
        points += LinePoint(
            clampedStation,
            state.y,
            state.x,
            jdBearing(state.azimuth),
            PointType.Center,
            "${element.jdName}-$label"
        )
    }

    /**
     * Parses an angle string to radians. There are three forms: with '°' as D°M′S″, with '.' as
     * packed D.MMSS, or a bare integer as DDDMMSS, where three characters or fewer mean plain
     * degrees. Empty input or unparseable degrees give 0.
     */
    fun parseDms(value: String): Double {
        val raw = value.trim()
        if (raw.isEmpty()) return 0.0
        val degrees = if (raw.contains("°")) {
            val cleaned = raw.replace("′", "'").replace("’", "'").replace("″", "\"")
            val d = cleaned.substringBefore("°").toDoubleOrNull() ?: return 0.0
            // Prime and curly-quote marks are normalized first, and missing minute or second marks
            // count as 0. "30°15′30″" gives 30.2583°.
            val min = cleaned.substringAfter("°", "").substringBefore("'", "0").toDoubleOrNull() ?: 0.0
            val sec = cleaned.substringAfter("°", "").substringAfter("'", "0").substringBefore("\"").toDoubleOrNull() ?: 0.0
            val sign = if (d < 0) -1.0 else 1.0
            sign * (kotlin.math.abs(d) + min / 60.0 + sec / 3600.0)
        } else {
            when {
                raw.contains(".") -> {
                    val d = raw.substringBefore(".").toDoubleOrNull() ?: return 0.0
                    // The fraction is padded to four digits: the first two are minutes, the last
                    // two seconds, and any extra digits are dropped. "30.5" reads as 30°50′00″ and
                    // "30.1530" as 30°15′30″.
                    val frac = (raw.substringAfter(".") + "0000").take(4)
                    val min = frac.take(2).toDoubleOrNull() ?: 0.0
                    val sec = frac.takeLast(2).toDoubleOrNull() ?: 0.0
                    val sign = if (d < 0) -1.0 else 1.0
                    sign * (kotlin.math.abs(d) + min / 60.0 + sec / 3600.0)
                }
                else -> {
                    val d = raw.toDoubleOrNull() ?: return 0.0
                    // Up to three characters, such as "45" or "-30", is plain degrees and is
                    // converted right here.
                    if (raw.length <= 3) return d * PI / 180.0
                    val sign = if (d < 0) -1.0 else 1.0
                    val absolute = kotlin.math.abs(d)
                    // Longer integers split as DDD MM SS: "1203045" gives 120°30′45″.
                    val degree = floor(absolute / 10000.0)
                    val min = floor(absolute / 100.0) % 100.0
                    val sec = absolute % 100.0
                    sign * (degree + min / 60.0 + sec / 3600.0)
                }
            }
        }
        return degrees * PI / 180.0
    }

    /**
     * Parses chainage such as "K12+345.6" into metres (12345.6). K is removed in either case, and
     * a value without '+' is read as a plain number. Empty or unparseable input gives null.
     */
    private fun parseStationValue(value: String): Double? {
        val raw = value.trim()
        if (raw.isEmpty()) return null
        val cleaned = raw.replace("K", "", ignoreCase = true)
        return if (cleaned.contains("+")) {
            val km = cleaned.substringBefore("+").toDoubleOrNull() ?: return null
            val meter = cleaned.substringAfter("+").toDoubleOrNull() ?: return null
            km * 1000.0 + meter
        } else {
            cleaned.toDoubleOrNull()
        }
    }

    /**
     * Converts packed degrees.minutesseconds (DDD.MMSS) to radians. The magnitude is first reduced
     * modulo 360.
     */
    fun dhhd(value: Double): Double {
        if (value == 0.0) return 0.0
        val sign = if (value >= 0) 1.0 else -1.0
        val absolute = kotlin.math.abs(value)
        // The added 1e-9 makes values such as 30.15, stored just below their decimal, read as 15
        // minutes rather than 14. Example: 30.1530 → 30 + 15/60 + 30/3600 = 30.2583°; 370.3 →
        // 10°30′.
        val normalized = absolute - (absolute / 360.0).toInt() * 360.0 + 1e-9
        val degree = normalized.toInt().toDouble()
        val minutes = (normalized - degree) * 100.0
        val minute = minutes.toInt().toDouble()
        val second = (minutes - minute) * 100.0
        return sign * (degree + minute / 60.0 + second / 3600.0) * PI / 180.0
    }

    /**
     * Formats radians as D°MM′SS.S″.
     */
    fun radToDms(rad: Double): String {
        val degrees = rad * 180.0 / PI
        val sign = if (degrees < 0) "-" else ""
        val absolute = kotlin.math.abs(degrees)
        var degree = floor(absolute).toInt()
        var minute = floor((absolute - degree) * 60.0).toInt()
        var second = ((absolute - degree) * 60.0 - minute) * 60.0
        // Seconds are rounded to one decimal before the carry checks, so 59.96″ becomes 0.0″ with
        // one more minute, which may in turn carry into the degrees.
        second = "%.1f".format(Locale.ROOT, second).toDouble()
        if (second >= 60.0) {
            second = 0.0
            minute += 1
        }
        if (minute >= 60) {
            minute = 0
            degree += 1
        }
        return "%s%d°%02d′%04.1f″".format(sign, degree, minute, second)
    }

    /**
     * Formats metres as chainage: 12345.678 → "K12+345.678". Negative values get a leading '-' and
     * are formatted from their absolute value.
     */
    fun formatStation(station: Double): String {
        val sign = if (station < 0) "-" else ""
        val absolute = kotlin.math.abs(station)
        val km = (absolute / 1000.0).toInt()
        val meter = absolute - km * 1000.0
        return "%sK%d+%.3f".format(sign, km, meter)
    }

    // Series expansion of the spiral's local coordinates at its end point.
    private fun qxySpiralCoords(spiralLength: Double, radius: Double): Pair<Double, Double> {
        // a is ls·R, the square of the clothoid parameter. x and y are the spiral's end point
        // along and across its start tangent. ls = 60 and R = 300 give x ≈ 59.94 and y ≈ 1.9986.
        val a = spiralLength * radius
        val a2 = a * a
        val a4 = a2 * a2
        val a6 = a4 * a2
        val a8 = a6 * a2
        val l3 = spiralLength * spiralLength * spiralLength
        val l4 = l3 * spiralLength
        val l8 = l4 * l4
        val l12 = l8 * l4
        val l16 = l12 * l4
        val x = spiralLength * (1.0 - l4 / (40.0 * a2) + l8 / (3456.0 * a4) + l12 / (599040.0 * a6) + l16 / (175472640.0 * a8))
        val y = l3 * (1.0 - l4 / (56.0 * a2) + l8 / (7040.0 * a4) + l12 / (1612800.0 * a6) + l16 / (588349440.0 * a8)) / (6.0 * a)
        return x to y
    }

    /**
     * Adapter for calcLine: the start and end come from the line, and add stakes are filtered to
     * the range.
     */
    private fun generateStations(input: LineInput, endStationM: Double): List<Double> {
        return generateStations(
            start = input.startStation,
            end = endStationM,
            interval = input.spacing,
            addStakes = input.addStakes,
            incrementMode = input.incrementMode,
            startMode = input.startMode,
            filterAddStakes = true
        )
    }

    /**
     * Builds a sorted chainage list: an optional start, grid stations at the interval, the end,
     * then add stakes, all deduplicated within 1 mm. Example: start 1003.2, end 1050, interval 20,
     * "整桩号" and "按起点桩号" give 1003.2, 1020, 1040, 1050.
     */
    private fun generateStations(
        start: Double,
        end: Double,
        interval: Double,
        addStakes: List<Double>,
        incrementMode: String,
        startMode: String,
        filterAddStakes: Boolean
    ): List<Double> {
        val result = mutableListOf<Double>()
        // "整桩号" rounds the first grid station up to a multiple of the interval (1003.2 → 1020);
        // otherwise the grid starts at the start itself.
        var current = if (incrementMode == "整桩号") ceil(start / interval) * interval else start

        // "按起点桩号" always lists the start. In any other start mode, "整桩距" moves the grid one
        // interval past the start, and the start itself is not listed.
        if (startMode == "按起点桩号") {
            if (!result.has(start)) result.add(start)
        } else {
            if (incrementMode == "整桩距") current = start + interval
        }

        // With "整桩距" and "按起点桩号", the grid would begin on the start already listed, so it moves
        // on: 1023.2, 1043.2.
        if (result.has(current)) current += interval
        // The grid stops 1 mm short of the end, so the end is added exactly once below.
        while (current <= end - 0.001) {
            if (!result.has(current)) result.add(current)
            current += interval
        }
        if (!result.has(end)) result.add(end)
        // With filterAddStakes false, add stakes outside the range are kept as given.
        addStakes.forEach { stake ->
            if ((!filterAddStakes || (stake >= start - 0.001 && stake <= end + 0.001)) && !result.has(stake)) {
                result.add(stake)
            }
        }
        return result.sorted()
    }

    /**
     * A 1 mm duplicate test used by generateStations.
     */
    private fun List<Double>.has(value: Double): Boolean = any { kotlin.math.abs(it - value) < 0.001 }

    /**
     * Symmetric spiral–circle–spiral elements around a JD. The spiral angle is β = ls/(2R); the
     * shift p and tangent increment q come from the series end point. T = (R+p)tan(pj/2)+q, circle
     * length (pj − 2β)R, E = (R+p)/cos(pj/2) − R, and the tangent-curve difference is 2T − L. R =
     * 300, ls = 60 and pj = 30° give β = 0.1, p ≈ 0.50, q ≈ 29.99, T ≈ 110.51 and L ≈ 217.08.
     */
    private fun qxyS(
        jd: Double,
        radius: Double,
        spiralLength: Double,
        pj: Double
    ): CurveElements {
        // Without a spiral the end point is the origin, so p = q = 0 and the formulas reduce to a
        // simple circle.
        val (x0, y0) = if (spiralLength > 0.0) qxySpiralCoords(spiralLength, radius) else 0.0 to 0.0
        val beta = spiralLength / (2.0 * radius)
        val p = y0 - radius * (1.0 - cos(beta))
        val q = x0 - radius * sin(beta)
        val ts = (radius + p) * tan(pj / 2.0) + q
        val circleLength = 2.0 * (pj / 2.0 - beta) * radius
        val totalLength = circleLength + spiralLength * 2.0
        val es = ts * 2.0 - totalLength
        val eb = (radius + p) / cos(pj / 2.0) - radius
        // ZH lies T before the JD, QZ half the total length on, and HY/YH one spiral from each
        // end.
        val zh = jd - ts
        val hy = zh + spiralLength
        val qz = zh + totalLength / 2.0
        val hz = zh + totalLength
        val yh = hz - spiralLength
        return CurveElements(ts, totalLength, eb, es, p, q, beta, circleLength, zh, hy, qz, yh, hz, x0, y0)
    }

    /**
     * Elements for one circle of a compound curve. p comes from the series, and a tangent
     * increment from the short series ls/2 − ls³/(240R²). Then T1 = increment + (R − (R+p)cos
     * pj)/sin pj, T2 = ((R+p) − R cos pj)/sin pj, and the circle length is (pj − β)R.
     */
    private fun qxySF(
        radiusInput: Double,
        spiralLength: Double,
        pj: Double
    ): PairCurveElements {
        val y0 = if (spiralLength > 0.0) qxySpiralCoords(spiralLength, radiusInput).second else 0.0
        // A non-positive radius is replaced by 1e-12, which avoids division by zero.
        val accurateRadius = if (radiusInput <= 0.0) 1e-12 else radiusInput
        val beta = spiralLength / accurateRadius / 2.0
        val y0Angle = y0 - (1.0 - cos(beta)) * accurateRadius
        var sinPj = sin(pj)
        // Sines smaller than 1e-14 in magnitude are replaced by 1e-14, which gives very large but
        // finite tangents instead of a division by zero.
        if (abs(sinPj) < 1e-14) sinPj = 1e-14
        val cosPj = cos(pj)
        val p = spiralLength / 2.0 - spiralLength.pow(3) / (240.0 * accurateRadius * accurateRadius)
        val denomR = (accurateRadius + y0Angle)
        val ts = p + (accurateRadius - denomR * cosPj) / sinPj
        val tf = (denomR - accurateRadius * cosPj) / sinPj
        val circleLength = (pj - beta) * accurateRadius
        // Returned as (t1, t2, ly, p, b0, q), with q fixed at 0.
        return PairCurveElements(ts, tf, circleLength, y0Angle, beta, 0.0)
    }

    /**
     * Elements for one circle of the egg curve: T1 = (R+p)tan(pj/2) + q − dp/sin pj, a second
     * tangent (R+p)tan(pj/2), and circle length R·pj − ls/2.
     */
    private fun qxySE(
        radiusInput: Double,
        spiralLength: Double,
        pj: Double,
        dp: Double = 0.0
    ): PairCurveElements {
        val (x0, y0) = if (spiralLength > 0.0) qxySpiralCoords(spiralLength, radiusInput) else 0.0 to 0.0
        val accurateRadius = if (radiusInput <= 0.0) 1e-12 else radiusInput
        val beta = spiralLength / accurateRadius / 2.0
        val y0Angle = y0 - (1.0 - cos(beta)) * accurateRadius
        val xRatio = x0 - sin(beta) * accurateRadius
        var sinPj = sin(pj)
        if (abs(sinPj) < 1e-14) sinPj = 1e-14
        val radiusWithOffset = accurateRadius + y0Angle
        // dp shortens the first tangent by dp/sin pj; the default of 0 leaves the usual T.
        val ts = radiusWithOffset * tan(pj / 2.0) + xRatio - dp / sinPj
        val circleLength = accurateRadius * pj - spiralLength / 2.0
        val es = radiusWithOffset * tan(pj / 2.0)
        // Returned as (t1, t2, ly, p, b0, q).
        return PairCurveElements(ts, es, circleLength, y0Angle, beta, xRatio)
    }


    /**
     * 生成桩号列表
     */
    private fun generateStationsFull(
        startStation: Double,
        endStation: Double,
        interval: Double,
        specialBreakPoints: List<Double>,
        additionalStations: List<Double>,
        inputIntervalType: String,
        startStationType: String,
        includeEndpointStations: Boolean = true
    ): List<Double> {
        // Works like generateStations, with three differences: special stations strictly inside
        // the range are inserted, the start rule needs includeEndpointStations, and the end is
        // appended only when that flag is set.
        val result = mutableListOf<Double>()

        // 根据输入类型计算起始点
        var firstStation = if (inputIntervalType == "整桩号") {
            ceil(startStation / interval) * interval
        } else {
            startStation
        }

        // 若用户选择按起点桩号开始，把 start 原样加入
        if (includeEndpointStations && startStationType == "按起点桩号") {
            // The start is listed only with includeEndpointStations and "按起点桩号". Otherwise "整桩距"
            // shifts the grid one interval past the start.
            if (!result.any { abs(it - startStation) < 0.001 }) result.add(startStation)
        } else if (inputIntervalType == "整桩距") {
            firstStation = startStation + interval
        }

        // 避免重复加入 firstStation
        if (result.any { abs(it - firstStation) < 0.001 })
            // Moves the grid start off a station that is already listed.
            firstStation += interval

        var current = firstStation

        // 添加整桩号
        while (current <= endStation - 0.001) {
            // Grid stations stop 1 mm before the end.
            if (!result.any { station -> abs(station - current) < 0.001 })
                result.add(current)
            current += interval
        }

        // 添加特殊断点
        specialBreakPoints.forEach { bp ->
            if (bp > startStation + 0.001 && bp < endStation - 0.001) {
                // Special stations at the range ends are excluded here; the ends come from the
                // start and end rules.
                if (!result.any { station -> abs(station - bp) < 0.001 })
                    result.add(bp)
            }
        }

        // 去重 + 终点桩号：将终点桩号追加到序列末尾
        if (includeEndpointStations && !result.any { station -> abs(station - endStation) < 0.001 }) {
            // With includeEndpointStations false, the end appears only if the grid or an add stake
            // hits it.
            result.add(endStation)
        }

        // 添加补加桩号
        additionalStations.forEach { sta ->
            if (sta >= startStation - 0.001 && sta <= endStation + 0.001) {
                // Add stakes within 1 mm of the range are kept if no listed station lies within 1
                // mm of them.
                if (!result.any { station -> abs(station - sta) < 0.001 })
                    result.add(sta)
            }
        }

        // The list is returned sorted, because special stations and add stakes were appended after
        // the grid.
        return result.sorted()
    }

    /**
     * 计算各分段的桩点
     * leftAzimuth / rightAzimuth 默认将中心线方位角旋转 ±90° 并加上 stationAngle
     */
    private fun calculateSegmentPoints(
        segments: List<SegmentParam>,
        startPoint: CurveState,
        interval: Double,
        additionalStations: List<Double>,
        inputIntervalType: String,
        startStationType: String,
        specialBreakPointsWithNames: List<Pair<Double, String>>,
        leftOffset: Double,
        rightOffset: Double,
        stationAngle: Double,
        stationCoordX: Double,
        stationCoordY: Double,
        backSightCoordX: Double,
        backSightCoordY: Double,
        // 控制整数桩号是否包含起点和终点（即计算结果首尾是否包含 startStation/endStation）
        includeEndpointStations: Boolean = true,
        leftAzimuth: (azStation: Double) -> Double = { a ->
            a - Math.PI / 2 + stationAngle * Math.PI / 180.0
        },
        rightAzimuth: (azStation: Double) -> Double = { a ->
            a + Math.PI / 2 + stationAngle * Math.PI / 180.0
        }
    ): List<LinePoint> {
        // Lays out points over chained segments. Start states are precomputed by walking all
        // segments from startPoint, stations are generated with the named specials, and every
        // station is evaluated from its segment's start state.
        if (segments.isEmpty()) return emptyList()

        // 1. 计算各分段连接点（简化：用累积方式）
        val segmentEndPoints = mutableListOf<CurveState>()
        segmentEndPoints.add(startPoint)

        var currentPoint = startPoint

        // segmentEndPoints ends up holding the start state of each segment: startPoint first, then
        // the end of every segment except the last.
        segments.forEachIndexed { index, segment ->
            val paramPair = segmentCurves(segment)
            // Guard against zero-length segments
            val safeEnd = if (abs(segment.endStation - segment.startStation) < 1e-9)
                segment.endStation + 1e-9 else segment.endStation
            val nextPoint = combinSub(
                segment.startStation, safeEnd, safeEnd,
                currentPoint.x, currentPoint.y, currentPoint.azimuth,
                paramPair.first, paramPair.second
            )
            currentPoint = nextPoint
            if (index < segments.size - 1) {
                segmentEndPoints.add(currentPoint)
            }
        }

        // 2. 生成桩号
        val startStation = segments[0].startStation
        val endStation = segments.last().endStation

        // Named special stations enter the list by value only; their names are matched again for
        // each point.
        val stationNumbers = generateStationsFull(
            startStation,
            endStation,
            interval,
            specialBreakPointsWithNames.map { it.first },
            additionalStations,
            inputIntervalType,
            startStationType
            ,includeEndpointStations
        )

        // 3. 计算桩点
        val pointList = mutableListOf<LinePoint>()
        var pointNumber = 0

        stationNumbers.forEach { stationValue ->
            // 确定该桩号在哪个分段
            val segmentIndex = segments.indexOfFirst { segment ->
                stationValue >= segment.startStation - 0.001 &&
                        stationValue <= segment.endStation + 0.001
            }

            // indexOfFirst sends a boundary station to the earlier segment, where it is evaluated
            // at that segment's end. Stations outside every segment produce no point.
            if (segmentIndex >= 0) {
                val segment = segments[segmentIndex]
                val segmentStart = segmentEndPoints[segmentIndex]
                val curveParams = segmentCurves(segment)
                // Same zero-length guard
                val safeSegEnd = if (abs(segment.endStation - segment.startStation) < 1e-9)
                    segment.endStation + 1e-9 else segment.endStation

                val centerPoint = combinSub(
                    segment.startStation, safeSegEnd, stationValue,
                    segmentStart.x, segmentStart.y, segmentStart.azimuth,
                    curveParams.first, curveParams.second
                )

                // The azimuth in radians, wrapped to [0, 2π).
                var azimuth = centerPoint.azimuth % (2 * Math.PI)
                if (azimuth < 0) azimuth += 2 * Math.PI

                // 特殊断点名称
                val specialBreakPointName = specialBreakPointsWithNames.find {
                    // Names match within 1 cm, looser than the 1 mm used when inserting stations.
                    abs(stationValue - it.first) < 0.01
                }?.second ?: ""

                // 现场放样
                val fieldResult = calcFieldStakeout(stationCoordX, stationCoordY,
                    backSightCoordX, backSightCoordY, centerPoint.x, centerPoint.y)

                // 拼标签：点号 + 文字名
                pointNumber++
                val textName = if (specialBreakPointName.isEmpty()) "中桩" else specialBreakPointName
                // Labels read "N name" for special stations and "N 中桩" otherwise, with N counting
                // centre stakes from 1.
                val label = "$pointNumber $textName"

                pointList.add(LinePoint(stationValue, centerPoint.x, centerPoint.y, azimuth,
                    PointType.Center, label, fieldResult.first, fieldResult.second))

                if (leftOffset != 0.0) {
                    // Edge directions come from the lambdas, so callers can choose the side
                    // according to the turn direction.
                    val leftAzimuth = leftAzimuth(azimuth)
                    val leftX = centerPoint.x + cos(leftAzimuth) * leftOffset
                    val leftY = centerPoint.y + sin(leftAzimuth) * leftOffset
                    val leftStakeoutResult =
                        calcFieldStakeout(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY, leftX, leftY)
                    pointList.add(LinePoint(stationValue, leftX, leftY, azimuth,
                        PointType.LeftEdge, "",
                        leftStakeoutResult.first, leftStakeoutResult.second))
                }

                if (rightOffset != 0.0) {
                    val rightAzimuth = rightAzimuth(azimuth)
                    val rightX = centerPoint.x + cos(rightAzimuth) * rightOffset
                    val rightY = centerPoint.y + sin(rightAzimuth) * rightOffset
                    val rightStakeoutResult =
                        calcFieldStakeout(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY, rightX, rightY)
                    pointList.add(LinePoint(stationValue, rightX, rightY, azimuth,
                        PointType.RightEdge, "",
                        rightStakeoutResult.first, rightStakeoutResult.second))
                }
            }
        }

        return pointList
    }

    /**
     * 计算分段曲率
     */
    private fun segmentCurves(segment: SegmentParam): Pair<Double, Double> {
        // 起点曲率（1/R）
        val startCurvature = if (segment.startRadius > 1e-9) 1.0 / segment.startRadius else 1e-30

        // 终点曲率（1/R）
        val endCurvature = if (segment.endRadius > 1e-9) 1.0 / segment.endRadius else 1e-30

        // 考虑方向（长度为负时取反）
        val sign = if (segment.length < 0) -1.0 else 1.0

        // Example: R = 200 with length −50 gives (−0.005, −0.005); a radius of 0 gives ±1e-30,
        // i.e. practically straight.
        return Pair(startCurvature * sign, endCurvature * sign)
    }

    /**
     * 子曲线计算（combinSub方法）
     */
    private fun combinSub(
        startStation: Double,
        endStation: Double,
        currentStation: Double,
        startX: Double,
        startY: Double,
        startAzimuth: Double,
        startCurvature: Double,
        endCurvature: Double
    ): CurveState {
        // Returns the state at currentStation along a segment whose curvature changes linearly
        // from startCurvature to endCurvature over its length. A zero-length segment returns the
        // start unchanged.
        val segmentLength = abs(endStation - startStation)
        if (segmentLength < 1e-9) {
            return CurveState(startX, startY, startAzimuth)
        }

        // Only the distance from the start matters, so a station before the start is evaluated at
        // the same distance forwards.
        val deltaStation = abs(currentStation - startStation)

        // 计算方位角
        val curvatureDiff = endCurvature - startCurvature
        // Azimuth change k0·d + (k1 − k0)·d²/(2L). A circle with R = 100 (k = 0.01) turns 0.1 rad
        // over 10 m. A spiral from 0 to 1/300 over 60 m turns 0.1 rad at its end and 0.025 rad at
        // 30 m.
        val arcDifference = curvatureDiff / segmentLength * deltaStation
        val sumCurvature = startCurvature * 2.0 + arcDifference
        val deltaAzimuth = sumCurvature * deltaStation / 2.0
        val currentAzimuth = startAzimuth + deltaAzimuth

        // 使用Simpson积分计算坐标
        val dx: Double
        val dy: Double

        // The number of Simpson panels grows with distance: 20 up to 50 m, 40 up to 100 m, and 80
        // beyond.
        val segCount = when {
            deltaStation <= 50 -> 20
            deltaStation <= 100 -> 40
            else -> 80
        }

        // dp is the panel width; each panel uses its two ends and its midpoint.
        val dp = deltaStation / segCount

        val cosStartAz = cos(startAzimuth)
        val sinStartAz = sin(startAzimuth)
        val cosCurrentAz = cos(currentAzimuth)
        val sinCurrentAz = sin(currentAzimuth)

        var sumCos4 = 0.0
        var sumSin4 = 0.0
        var sumCos2 = 0.0
        var sumSin2 = 0.0

        // 计算4倍项（中点）
        for (i in 0 until segCount) {
            // Panel midpoints, weighted 4 in Simpson's rule. The azimuth uses the same quadratic
            // as above, evaluated at fraction t of d.
            val t = (2.0 * i + 1.0) / (2.0 * segCount)
            val azimuthAtT = startAzimuth + deltaStation * (startCurvature * 2.0 + curvatureDiff / segmentLength * deltaStation * t) * t / 2.0
            sumCos4 += cos(azimuthAtT)
            sumSin4 += sin(azimuthAtT)
        }

        // 计算2倍项
        for (i in 1 until segCount) {
            val t = i.toDouble() / segCount
            // Interior panel boundaries, weighted 2. Since i/(2·segCount) equals t/2, this is the
            // same azimuth formula.
            val azimuthAtT = startAzimuth + deltaStation * (startCurvature * 2.0 + curvatureDiff / segmentLength * deltaStation * t) * i / (2.0 * segCount)
            sumCos2 += cos(azimuthAtT)
            sumSin2 += sin(azimuthAtT)
        }

        // Composite Simpson, dp/6·(f0 + 4Σmid + 2Σinner + fn), integrates cos and sin of the
        // azimuth. On a straight this gives exactly d·cos(az) and d·sin(az).
        dx = dp / 6.0 * (cosStartAz + 4.0 * sumCos4 + 2.0 * sumCos2 + cosCurrentAz)
        dy = dp / 6.0 * (sinStartAz + 4.0 * sumSin4 + 2.0 * sumSin2 + sinCurrentAz)

        // Coordinates advance from the segment start; the returned azimuth is not wrapped.
        return CurveState(startX + dx, startY + dy, currentAzimuth)
    }

    /**
     * 计算现场放样信息
     * 返回：(视线方位角(弧度), 视线长度m)
     */
    private fun calcFieldStakeout(
        stationCoordX: Double,
        stationCoordY: Double,
        backSightCoordX: Double,
        backSightCoordY: Double,
        targetCoordX: Double,
        targetCoordY: Double
    ): Pair<Double, Double> {
        // 未输入测站/后视坐标时，不计算
        if ((stationCoordX == 0.0 && stationCoordY == 0.0) ||
            (backSightCoordX == 0.0 && backSightCoordY == 0.0)) {
            // A station or back-sight at exactly (0,0) counts as not entered, so every stakeout
            // value becomes (0, 0).
            return Pair(0.0, 0.0)
        }
        val azimuthToBackSight = normalizedAzimuth(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY)
        val azimuthToTarget = normalizedAzimuth(stationCoordX, stationCoordY, targetCoordX, targetCoordY)

        // 计算视线方位角（水平角）
        var horizontalAngle = azimuthToTarget - azimuthToBackSight
        // Horizontal angle from the back-sight direction to the target, wrapped to [0, 2π): a
        // back-sight at 30° and a target at 10° give 340°.
        if (horizontalAngle < 0.0) horizontalAngle += 2.0 * Math.PI

        // 计算视线长度
        val deltaX = targetCoordX - stationCoordX
        val deltaY = targetCoordY - stationCoordY
        // Distance from the instrument station to the target.
        val distance = sqrt(deltaX.pow(2.0) + deltaY.pow(2.0))

        return Pair(horizontalAngle, distance)
    }

    /**
     * 计算方位角（弧度值，0~2π）
     */
    private fun normalizedAzimuth(fromX: Double, fromY: Double, toX: Double, toY: Double): Double {
        // atan2 of the Y difference then the X difference, wrapped to [0, 2π).
        var azimuth = atan2(toY - fromY, toX - fromX)
        if (azimuth < 0.0) azimuth += 2.0 * Math.PI
        return azimuth
    }
    /**
     * 螺旋曲线坐标（数值积分, Simpson）
     * @param l 螺旋段弧长
     * @param r 螺旋段起/终点处相邻圆半径
     * @param ls 螺旋段总长 (= ls1 或 ls2)
     * @return (dX, dY) 相对螺旋起点的坐标增量
     */
    private fun spiralCoordsNumerical(l: Double, r: Double, ls: Double): Pair<Double, Double> {
        // Clothoid coordinates at arc length l. The tangent angle at s is s²/(2·r·ls), integrated
        // by Simpson over 40 panels. Degenerate inputs return (l, 0), a straight.
        if (ls <= 1e-6 || r <= 1e-6 || l <= 1e-6) return l to 0.0
        val n = 40
        val dp = l / n
        var dx = 0.0
        var dy = 0.0
        for (i in 0 until n) {
            val s = i * dp
            val sm = s + dp / 2.0
            val s2 = s + dp
            val ds = 2.0 * r * ls
            // With l = ls = 60 and r = 300, the end angle is 3600/36000 = 0.1 rad.
            val cs = s * s / ds
            val csm = sm * sm / ds
            val cs2 = s2 * s2 / ds
            dx += (dp / 6.0) * (cos(cs) + 4.0 * cos(csm) + cos(cs2))
            dy += (dp / 6.0) * (sin(cs) + 4.0 * sin(csm) + sin(cs2))
        }
        return dx to dy
    }

    /**
     * 计算单个JD的完整曲线信息
     * @param turn 前切线→后切线方位角差(有符号)
     */
    private fun computeJdCurveInfo(jd: JdData, turn: Double): JdCurveInfo? {
        // Curve elements for one JD, or null when there is no radius or no turn. Both spirals at
        // or below 1e-6 give a plain circle; otherwise the entry and exit tangents are computed
        // separately.
        if (jd.radius <= 1e-6 || abs(turn) < 1e-9) return null
        val absAlpha = abs(turn)
        val sign = if (turn > 0) 1.0 else -1.0

        if (jd.ls1 <= 1e-6 && jd.ls2 <= 1e-6) {
            // 单圆曲线
            val tangent = jd.radius * tan(absAlpha / 2.0)
            // Circle: T = R·tan(α/2), L = R·α, E = R/cos(α/2) − R.
            val curveLength = jd.radius * absAlpha
            val e = jd.radius / cos(absAlpha / 2.0) - jd.radius
            return JdCurveInfo(jd.radius, 0.0, 0.0, tangent, tangent, curveLength, curveLength, e, sign, turn)
        } else {
            // 缓和曲线(基本型)
            val ls1 = jd.ls1
            val r1 = jd.radius
            val ls2 = jd.ls2
            val r2 = jd.radius
            // Shift p and tangent increment q for each spiral, from the short series. R = 300 and
            // ls = 60 give p ≈ 0.4998 and q ≈ 29.99, so T ≈ 110.51 at α = 30°.
            val p1 = ls1 * ls1 / (24.0 * r1) - ls1.pow(4.0) / (2688.0 * r1.pow(3.0))
            val p2 = ls2 * ls2 / (24.0 * r2) - ls2.pow(4.0) / (2688.0 * r2.pow(3.0))
            val q1 = ls1 / 2.0 - ls1.pow(3.0) / (240.0 * r1.pow(2.0))
            val q2 = ls2 / 2.0 - ls2.pow(3.0) / (240.0 * r2.pow(2.0))
            val arh1 = jd.radius + p1
            val arh2 = jd.radius + p2
            val t1 = arh1 * tan(absAlpha / 2.0) + q1
            val t2 = arh2 * tan(absAlpha / 2.0) + q2
            // The circle length is R·α less half of both spirals, clamped at 0; the total adds
            // both spirals back.
            val arcLength = jd.radius * absAlpha - (ls1 + ls2) / 2.0
            val circleLength = maxOf(0.0, arcLength)
            val curveLength = ls1 + circleLength + ls2
            // E uses the mean of the two shifts.
            val e = (jd.radius + (p1 + p2) / 2.0) / cos(absAlpha / 2.0) - jd.radius
            return JdCurveInfo(jd.radius, ls1, ls2, t1, t2, curveLength, circleLength, e, sign, turn)
        }
    }

    /**
     * 计算JD链上指定桩号处的坐标
     */
    private fun calcJdStationCoords(station: Double, elem: JdChainElement): CurveState {
        // Point and direction on one chain element at a station, in the swapped counter-clockwise
        // frame. Unknown types return the element start.
        if (elem.type == "line") {
            val dist = station - elem.ss
            val az = normalizeRadians(elem.st)
            return CurveState(elem.sx + cos(az) * dist, elem.sy + dist * sin(az), az)
        }
        when (elem.type) {
            "spiral_in" -> {
                // 入缓：从 ZH 点沿前进方向
                val dist = station - elem.ss
                val (sdx, sdy) = spiralCoordsNumerical(dist, elem.radius, elem.ls1)
                // spiral_in: the local spiral offsets are rotated by the entry azimuth, with the
                // lateral part signed by dirSign. The direction is azIn + dirSign·d²/(2R·ls1).
                val x = elem.zhX + cos(elem.azIn) * sdx - elem.dirSign * sdy * sin(elem.azIn)
                val y = elem.zhY + sdx * sin(elem.azIn) + elem.dirSign * sdy * cos(elem.azIn)
                val az = normalizeRadians(
                    elem.azIn + elem.dirSign * dist * dist / (elem.radius * 2.0 * maxOf(elem.ls1, 1e-9))
                )
                return CurveState(x, y, az)
            }
            "circle" -> {
                val dist = station - elem.ss
                // circle: rotates the start point about the centre by dirSign·d/R, and the tangent
                // turns by the same angle.
                val angle = atan2(elem.sy - elem.centerY, elem.sx - elem.centerX) +
                        elem.dirSign * dist / elem.radius
                val x = elem.centerX + elem.radius * cos(angle)
                val y = elem.centerY + elem.radius * sin(angle)
                val az = normalizeRadians(elem.st + elem.dirSign * dist / elem.radius)
                return CurveState(x, y, az)
            }
            "spiral_out" -> {
                // 出缓：从 HZ 点反向推算
                val dist = elem.es - station
                // spiral_out: measured backwards from HZ with d = es − station, stepping back
                // along the exit azimuth. The direction is azOut − dirSign·d²/(2R·ls2), so it
                // equals azOut at HZ.
                val (sdx, sdy) = spiralCoordsNumerical(dist, elem.radius, elem.ls2)
                val x = elem.hzX - cos(elem.azOut) * sdx - elem.dirSign * sdy * sin(elem.azOut)
                val y = elem.hzY - sdx * sin(elem.azOut) + elem.dirSign * sdy * cos(elem.azOut)
                val az = normalizeRadians(
                    elem.azOut - elem.dirSign * dist * dist / (elem.radius * 2.0 * maxOf(elem.ls2, 1e-9))
                )
                return CurveState(x, y, az)
            }
        }
        return CurveState(elem.sx, elem.sy, elem.st)
    }

    /**
     * Names a staked station. Element starts and ends get main-point names from their type and
     * their neighbours' types, and a circle's midpoint gets QZ, all within 1 cm. These names get
     * the JD prefix when it is not blank; other stations get the zero-padded number counter + 1.
     */
    private fun jdFullPointName(station: Double, elemIndex: Int, elements: List<JdChainElement>, counter: Int): String {
        val elem = elements[elemIndex]
        val prevType = if (elemIndex > 0) elements[elemIndex - 1].type else ""
        val nextType = if (elemIndex < elements.lastIndex) elements[elemIndex + 1].type else ""
        val baseName = when {
            abs(station - elem.ss) < 0.01 -> when (elem.type) {
                "line" -> if (elemIndex == 0) "ZH" else "YZ"
                "circle" -> if (prevType == "spiral_in") "HY" else "ZY"
                "spiral_in" -> "ZH"
                "spiral_out" -> "YH"
                else -> ""
            }
            abs(station - elem.es) < 0.01 -> when (elem.type) {
                "line" -> if (elemIndex == elements.lastIndex) "HZ" else "YZ"
                "circle" -> if (nextType == "spiral_out") "YH" else "YZ"
                "spiral_in" -> "HY"
                "spiral_out" -> "HZ"
                else -> ""
            }
            elem.type == "circle" && abs(station - (elem.ss + (elem.es - elem.ss) / 2.0)) < 0.01 -> "QZ"
            else -> ""
        }
        return if (baseName.isNotEmpty()) {
            if (elem.jdName.isNotBlank()) "${elem.jdName}-$baseName" else baseName
        } else {
            String.format("%03d", counter + 1)
        }
    }

    /**
     * 计算从方位角1到方位角2的转角，返回 (-π, π] 范围内的值。
     */
    private fun calcTurn(az1: Double, az2: Double): Double {
        // Wraps az2 − az1 into (−π, π]: going from 0.1 to 6.2 rad gives about −0.183.
        var turn = az2 - az1
        while (turn > PI) turn -= 2.0 * PI
        while (turn <= -PI) turn += 2.0 * PI
        return turn
    }

    private fun normalizeRadians(value: Double): Double {
        // Wraps into [0, 2π); −0.5 becomes ≈ 5.783 because % keeps the sign.
        var normalized = value % (2.0 * PI)
        if (normalized < 0.0) normalized += 2.0 * PI
        return normalized
    }

    /**
     * Circle layout input: deflectionDeg is packed DMS and zyAzimuthDeg decimal degrees. The mode
     * strings select generateStations' rules.
     */
    data class CircleInput(
        val radius: Double = 0.0,
        val deflectionDeg: Double = 0.0,
        val jdStation: Double = 0.0,
        val spacing: Double = 10.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val zyAzimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    /**
     * alpha is the signed deflection in radians, and tangentDefect is 2T − L.
     */
    data class CircleOutput(
        val points: List<LinePoint> = emptyList(),
        val radius: Double = 0.0,
        val alpha: Double = 0.0,
        val tangentLength: Double = 0.0,
        val curveLength: Double = 0.0,
        val externalDistance: Double = 0.0,
        val tangentDefect: Double = 0.0,
        val zyStation: Double = 0.0,
        val qzStation: Double = 0.0,
        val yzStation: Double = 0.0,
        val errorMessage: String? = null
    )


    /** 单个组合元素输入 */
    data class ComboElementInput(
        val station: Double = 0.0,
        val radius: Double = 0.0,
        val direction: Int = 1,
        val number: String = ""
    )

    /** 组合线计算输入 */
    data class ComboInput(
        val elements: List<ComboElementInput> = emptyList(),
        val startX: Double = 0.0,
        val startY: Double = 0.0,
        val startAzimuthDeg: Double = 0.0,
        val interval: Double = 5.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStake: String = "",
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startStakeMode: String = "按起点桩号",
        val chainBreak: String = "",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    /**
     * summary holds label/value rows ready for display.
     */
    data class ComboOutput(
        val points: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val errorMessage: String? = null
    )


    /**
     * 复曲线计算的输入参数。
     */
    data class CompoundCurveInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val pjaDeg: Double = 0.0,
        val pjbDeg: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val radiusA: Double = 0.0,
        val radiusB: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val azimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 5.0,
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )


    // ==================== 输出 ====================

    /** 复曲线输出 */
    data class CompoundCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,      // 前圆半径 RA
        val radiusB: Double = 0.0,      // 后圆半径 RB
        val spiralLengthA: Double = 0.0, // 前缓和曲线线长
        val spiralLengthB: Double = 0.0, // 后缓和曲线线长
        val tangentA: Double = 0.0,      // 前缓圆切线长
        val tangentB: Double = 0.0,      // 后缓圆切线长
        val circularLengthA: Double = 0.0, // 前圆线长
        val circularLengthB: Double = 0.0, // 后圆线长
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        // ---- 桩号与坐标 ----
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val yh1Station: Double = 0.0,
        val yh2Station: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )


    // Input values for a comprehensive curve calculation.
    data class ComprehensiveCurveInput(
        val radius: Double = 0.0,
        val deflectionDMS: Double = 0.0,
        val jdStation: Double = 0.0,
        val spiralLength: Double = 0.0,
        val spacing: Double = 10.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val zhAzimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(), // additional stake values
        val stakeAngle: Double = 0.0,              // 附加桩角度
        val incrementMode: String = "整桩号",       // 加桩距增量方式
        val startMode: String = "按起点桩号",        // 起始桩号方式
        val stationX: Double = 0.0,                 // 测站X
        val stationY: Double = 0.0,                 // 测站Y
        val backSightX: Double = 0.0,               // 后视点X
        val backSightY: Double = 0.0                // 后视点Y
    )

    data class ComprehensiveCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val tangentLength: Double = 0.0,
        val curveLength: Double = 0.0,
        val externalDistance: Double = 0.0,
        val tangentCurveDifference: Double = 0.0,
        val radius: Double = 0.0,
        val deflectionDMS: Double = 0.0,
        val jdStation: Double = 0.0,
        val spiralLength: Double = 0.0,
        val zhAzimuthDeg: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val qzStation: Double = 0.0,
        val yhStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val errorMessage: String? = null
    )

    /**
     * Result of qxyS: b0 is the spiral angle β, and x0/y0 are the spiral's end point.
     */
    private data class CurveElements(
        val tangentLength: Double,
        val curveLength: Double,
        val externalDistance: Double,
        val tangentDefect: Double,
        val p: Double,
        val q: Double,
        val b0: Double,
        val circularLength: Double,
        val zh: Double,
        val hy: Double,
        val qz: Double,
        val yh: Double,
        val hz: Double,
        val x0: Double,
        val y0: Double
    )

    /**
     * A segment with a signed length, of which only the sign is used for turning. Its start state
     * is only filled for the first segment.
     */
    private data class CurveSegment(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
        val startX: Double,
        val startY: Double,
        val startAzimuth: Double
    )

    /**
     * Position and azimuth (radians) at one point of an alignment.
     */
    private data class CurveState(val x: Double, val y: Double, val azimuth: Double)

    /**
     * All angles here are read through dhhd, the azimuth included.
     */
    data class EggCurveInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0, val jdY: Double = 0.0,
        val pjaDeg: Double = 0.0, val pjbDeg: Double = 0.0,
        val spiralLengthA: Double = 0.0, val radiusA: Double = 0.0,
        val compoundSpiralLength: Double = 0.0, val radiusB: Double = 0.0,
        val spiralLengthB: Double = 0.0, val dp: Double = 0.0,
        val azimuthDeg: Double = 0.0, val leftOffset: Double = 0.0, val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(), val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 5.0,
        val stationX: Double = 0.0, val stationY: Double = 0.0,
        val backSightX: Double = 0.0, val backSightY: Double = 0.0
    )

    /**
     * Display-ready strings for each JD curve.
     */
    data class JDFullCurveElementSummary(
        val jdName: String,
        val station: String,
        val radius: String,
        val turn: String,
        val t1: String,
        val t2: String,
        val curveLen: String,
        val extDist: String,
        val lyLen: String
    )

    data class EggCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,
        val radiusB: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val compoundSpiralLength: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentB: Double = 0.0,
        val circularLengthA: Double = 0.0,
        val circularLengthB: Double = 0.0,
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val yh1Station: Double = 0.0,
        val qzStation: Double = 0.0,
        val yh2Station: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )

    /**
     * One JD row. With the default turnDirection, calcTurn chooses the side.
     */
    data class JDFullRowInput(
        val jdName: String = "",
        val station: String = "",
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val radius: Double = 0.0,
        val ls1: Double = 0.0,
        val ls2: Double = 0.0,
        val turnDirection: String = "自动"
    )

    /**
     * Curves at the first and last JD need the start and end azimuth respectively.
     */
    data class JDFullInput(
        val jdRows: List<JDFullRowInput> = emptyList(),
        val startAzimuthDeg: Double = 0.0,
        val endAzimuthDeg: Double = 0.0,
        val interval: Double = 20.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStake: String = "",
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startStakeMode: String = "按起点桩号",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    /**
     * points holds the stakes; mainPoints holds named key points without stakeout values.
     */
    data class JDFullOutput(
        val points: List<LinePoint> = emptyList(),
        val mainPoints: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val curveElements: List<JDFullCurveElementSummary> = emptyList(),
        val errorMessage: String? = null
    )


    // ─── 数据结构 ───────────────────────────────────────────────────────

    /** 线形链中的一个元素（类型、起止里程、起点坐标与方位及所属交点的曲线参数） */
    internal data class JdChainElement(
        val type: String,
        val ss: Double,
        val es: Double,
        val sx: Double,
        val sy: Double,
        val st: Double,
        val length: Double,
        val jdName: String,
        val radius: Double = 0.0,
        val ls1: Double = 0.0,
        val ls2: Double = 0.0,
        val ly: Double = 0.0,
        val dirSign: Double = 1.0,
        val centerX: Double = 0.0,
        val centerY: Double = 0.0,
        val azIn: Double = 0.0,
        val azOut: Double = 0.0,
        val zhX: Double = 0.0,
        val zhY: Double = 0.0,
        val hzX: Double = 0.0,
        val hzY: Double = 0.0
    )

    /** 交点（JD）数据 */
    private data class JdData(
        val name: String,
        val x: Double,
        val y: Double,
        val stationRaw: String,
        val radius: Double,
        val ls1: Double,
        val ls2: Double,
        val turnDirection: String
    )

    /** 交点的曲线要素 */
    private data class JdCurveInfo(
        val radius: Double,
        val ls1: Double,
        val ls2: Double,
        val t1: Double,        // 前切长
        val t2: Double,        // 后切长
        val curveLength: Double, // 曲线总长
        val ly: Double,
        val externalDistance: Double,
        val dirSign: Double,
        val turn: Double,
        val zhX: Double = 0.0,
        val zhY: Double = 0.0,
        val hzX: Double = 0.0,
        val hzY: Double = 0.0,
        val azIn: Double = 0.0,
        val azOut: Double = 0.0
    ) {
        // True when both spirals are at most 1e-6, which selects the single-circle path.
        val isSimpleCircle: Boolean get() = ls1 <= 1e-6 && ls2 <= 1e-6
    }

    data class LineInput(
        val startStation: Double = 0.0,
        val startX: Double = 0.0,
        val startY: Double = 0.0,
        val endX: Double = 0.0,
        val endY: Double = 0.0,
        val spacing: Double = 10.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0,
    )

    /**
     * azimuth is in radians in [0, 2π).
     */
    data class LineOutput(
        val points: List<LinePoint> = emptyList(),
        val lineLength: Double = 0.0,
        val azimuth: Double = 0.0,
        val endStation: Double = 0.0,
        val errorMessage: String? = null,
    )

    /**
     * layAngle and layDistance come from calcFieldStakeout. For vertical curves, coordX holds the
     * station and coordY the elevation.
     */
    data class LinePoint(
        val station: Double,
        val coordX: Double,
        val coordY: Double,
        val azimuth: Double,
        val type: PointType,
        val name: String,
        val layAngle: Double = 0.0,
        val layDistance: Double = 0.0,
        val rampName: String = "",
    )

    private data class NamedCurveSegment(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
        val startX: Double,
        val startY: Double,
        val startAzimuth: Double,
        val startName: String,
        val endName: String
    )

    /**
     * All fields are text and are parsed leniently; unparseable numbers become 0. direction is
     * tested for containing "右".
     */
    data class RampRowInput(
        val rampName: String = "",
        val segId: String = "",
        val endStation: String = "",
        val startX: String = "",
        val startY: String = "",
        val azimuth: String = "",
        val radius: String = "",
        val direction: String = "\u53f3\u504f"
    )

    data class RampOutput(
        val points: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val errorMessage: String? = null
    )

    /**
     * Returned by both qxySF and qxySE; the meaning of t2 and q differs between the two.
     */
    private data class PairCurveElements(
        val t1: Double,
        val t2: Double,
        val ly: Double,
        val p: Double,
        val b0: Double,
        val q: Double
    )

    /**
     * Curve calculations, including the input holder for S-curve calculations:
     * the intersection point, radius, spiral, offset, stake and station values
     * that a caller supplies, each with a default.
     */

    // ==================== S型曲线 ====================

    data class SCurveInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val jaDeg: Double = 0.0,
        val jbDeg: Double = 0.0,
        val radiusA: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val radiusB: Double = 0.0,
        val azimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 10.0,
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0,
    )

    data class SCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,
        val radiusB: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentB: Double = 0.0,
        val circularLengthA: Double = 0.0,
        val circularLengthB: Double = 0.0,
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val czStation: Double = 0.0,
        val hcStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null,
    )

    /** 线段参数 */
    private data class SegmentParam(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
    )


    // Parameters of a three-point curve setup.
    data class ThreePointInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val jaDeg: Double = 0.0,
        val jbDeg: Double = 0.0,
        val jcDeg: Double = 0.0,
        val baselineAB: Double = 0.0,
        val baselineBC: Double = 0.0,
        val radius: Double = 0.0,
        val spiralLength: Double = 0.0,
        val azimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 5.0,
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    data class ThreePointOutput(
        val points: List<LinePoint> = emptyList(),
        val jaRad: Double = 0.0,
        val jbRad: Double = 0.0,
        val jcRad: Double = 0.0,
        val radius: Double = 0.0,
        val spiralLength: Double = 0.0,
        val baselineAB: Double = 0.0,
        val baselineBC: Double = 0.0,
        val ac: Double = 0.0,
        val aj: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentC: Double = 0.0,
        val curveLength: Double = 0.0,
        val circularLength: Double = 0.0,
        val ad: Double = 0.0,
        val dc: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val qzStation: Double = 0.0,
        val yhStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val jdcX: Double = 0.0,
        val jdcY: Double = 0.0,
        val errorMessage: String? = null,
    )

    /**
     * Grades are in percent.
     */
    data class VerticalInput(
        val radius: Double = 0.0,
        val grade1: Double = 0.0,
        val grade2: Double = 0.0,
        val bpdStation: Double = 0.0,
        val bpdElevation: Double = 0.0,
        val spacing: Double = 10.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
    )


    /** 竖曲线输出 */
    data class VerticalOutput(
        val points: List<LinePoint> = emptyList(),
        val radius: Double = 0.0,           // 曲线半径
        val omega: Double = 0.0,            // 坡差 ω
        val tangentLength: Double = 0.0,    // 切线长
        val curveLength: Double = 0.0,      // 曲线长
        val externalDistance: Double = 0.0, // 外矢距 E
        val bvcStation: Double = 0.0,       // BVC 桩号
        val bvcElevation: Double = 0.0,     // BVC 高程
        val evcStation: Double = 0.0,       // EVC 桩号
        val evcElevation: Double = 0.0,     // EVC 高程
        val bpdStation: Double = 0.0,       // BPD 桩号
        val bpdElevation: Double = 0.0,     // BPD 高程
        val grade1Decimal: Double = 0.0,    // 前坡十进制坡度 i1
        val grade2Decimal: Double = 0.0,    // 后坡十进制坡度 i2
        val isConcave: Boolean = false,     // 凹形
        val errorMessage: String? = null
    )

    /**
     * jdStation/jdX/jdY act as the baseline's start, and the angles are packed DMS.
     */
    data class VirtualFocusInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val jaDeg: Double = 0.0,
        val jbDeg: Double = 0.0,
        val baselineAB: Double = 0.0,
        val radius: Double = 0.0,
        val spiralLength: Double = 0.0,
        val azimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 5.0,
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )


    // Results of a virtual focus calculation.
    data class VirtualFocusOutput(
        val points: List<LinePoint> = emptyList(),
        val jaRad: Double = 0.0, val jbRad: Double = 0.0,
        val radius: Double = 0.0, val spiralLength: Double = 0.0,
        val baselineAB: Double = 0.0, val tangentA: Double = 0.0, val tangentB: Double = 0.0,
        val curveLength: Double = 0.0, val externalDistance: Double = 0.0, val tangentDefect: Double = 0.0,
        val zhStation: Double = 0.0, val hyStation: Double = 0.0, val qzStation: Double = 0.0,
        val yhStation: Double = 0.0, val hzStation: Double = 0.0,
        val jdbX: Double = 0.0, val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )

}
