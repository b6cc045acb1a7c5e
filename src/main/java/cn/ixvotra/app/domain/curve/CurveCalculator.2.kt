package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

object CurveCalculator {
    enum class PointType { Center, LeftEdge, RightEdge }

    fun calcVirtualFocus(input: VirtualFocusInput): VirtualFocusOutput {
        // True when the list already holds a station within 0.001 of the given value.
        fun has(list: List<Double>, d: Double): Boolean {
            return list.any { abs(it - d) < 0.001 }
        }

        if (input.radius <= 0) return VirtualFocusOutput(error = "半径必须大于0")
        if (input.interval <= 0) return VirtualFocusOutput(error = "间距必须大于0")

        val ja = dhhd(abs(input.jaDeg))
        val jb = dhhd(abs(input.jbDeg))
        val pj = ja + jb
        val az = input.azimuthDeg * PI / 180.0
        val side = if (input.jaDeg >= 0) 1.0 else -1.0

        // A zero spiral length is replaced by a tiny positive one for qxyS only. The station
        // values below still use the real length, so HY and YH can coincide with ZH and HZ.
        val Ls = if (input.spiralLength > 0) input.spiralLength else 0.000001
        val elem = qxyS(input.jdStation, input.radius, Ls, pj)
        val sinPj = sin(pj)
        // sinPj is the divisor for a and b below, so a near-zero sum is rejected.
        if (abs(sinPj) <= 1e-10) return VirtualFocusOutput(error = "偏角之和过小")

        // Law of sines on the triangle over baseline AB, whose third angle is π − pj and sin(π −
        // pj) = sin pj. With AB = 100, ja = 30° and jb = 30°, a = b = 100 × 0.5 / 0.866 ≈ 57.74.
        val a = input.baselineAB / sinPj * sin(ja)
        val b = input.baselineAB / sinPj * sin(jb)

        val zhDist = elem.tangentLength - b
        val hzDist = elem.tangentLength - a

        val zhStation = input.jdStation - zhDist
        val hyStation = zhStation + input.spiralLength
        val qzStation = zhStation + elem.curveLength / 2.0
        val yhStation = zhStation + elem.curveLength - input.spiralLength
        val hzStation = zhStation + elem.curveLength

        val zhX = input.jdX + zhDist * cos(az - PI)
        val zhY = input.jdY + zhDist * sin(az - PI)
        val baseEndX = input.jdX + input.baselineAB * cos(az)
        val baseEndY = input.jdY + input.baselineAB * sin(az)

        val stations = mutableListOf<Double>()
        var start = zhStation
        // Rounds up to the next multiple of the interval. ZH 1234.5 with interval 20 gives 1240.
        if (input.incrementMode == "整桩号") start = ceil(zhStation / input.interval) * input.interval
        if (input.startMode == "按起点桩号") {
            if (!has(stations, zhStation)) stations.add(zhStation)
        } else if (input.incrementMode == "整桩距") {
            start = zhStation + input.interval
        }
        // Keeps the first stake from repeating ZH when the two coincide.
        if (has(stations, start)) start += input.interval
        var current = start
        // Stops 0.001 short of HZ so that HZ is added exactly once below.
        while (current <= hzStation - 0.001) {
            if (!has(stations, current)) stations.add(current)
            current += input.interval
        }
        listOf(hyStation, qzStation, yhStation).forEach { v ->
            if (v > zhStation + 0.001 && v < hzStation - 0.001 && !has(stations, v)) stations.add(v)
        }
        if (!has(stations, hzStation)) stations.add(hzStation)
        input.addStakes.forEach { v ->
            val d = v.toDouble()
            if (!has(stations, d) && d >= zhStation - 0.001 && d <= hzStation + 0.001) stations.add(d)
        }
        // Key points and extra stakes were appended after the regular ones, so the list must be
        // sorted before the walk.
        stations.sort()

        val segments = listOf(
            CurveSegment(0.0, zhStation, input.radius, hyStation, side * input.spiralLength, zhX, zhY, az),
            CurveSegment(input.radius, hyStation, input.radius, yhStation, side * elem.circularLength, 0.0, 0.0, 0.0),
            CurveSegment(input.radius, yhStation, 0.0, hzStation, side * input.spiralLength, 0.0, 0.0, 0.0),
        )

        // Only the first segment carries real start coordinates. Later segments take the end state
        // of the previous one.
        var traverseX = segments[0].startX
        var traverseY = segments[0].startY
        var traverseAzimuth = segments[0].startAzimuth
        val output = mutableListOf<LinePoint>()
        var stakeNo = 0

        segments.forEachIndexed { segIndex, seg ->
            val startStationM = seg.startStation
            // A zero-length segment would give combinSub an empty span, so its end is nudged
            // forward.
            val endStationM = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            val l = seg.length
            // A radius of 0 marks a straight end and gets a near-zero curvature instead of a
            // division by zero.
            var startCurvature = if (seg.startRadius > 0) 1.0 / seg.startRadius else 1e-30
            var endCurvature = if (seg.endRadius > 0) 1.0 / seg.endRadius else 1e-30
            // A negative length means a turn to the other side, so both curvatures flip sign.
            if (l < 0) { startCurvature = -startCurvature; endCurvature = -endCurvature }

            stations.forEach { station ->
                if ((segIndex > 0 && abs(station - startStationM) < 0.001) || station < startStationM - 0.001 || station > endStationM + 0.001) return@forEach
                val (nx, ny, nazi) = combinSub(startStationM, endStationM, station, traverseX, traverseY, traverseAzimuth, startCurvature, endCurvature)
                // Kotlin's % keeps the sign of the dividend, so negative results are shifted into
                // [0, 2π).
                var normalizedAz = nazi % (2 * PI)
                if (normalizedAz < 0.0) normalizedAz += 2 * PI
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
            if (segIndex < segments.lastIndex) {
                val endState = combinSub(startStationM, endStationM, endStationM, traverseX, traverseY, traverseAzimuth, startCurvature, endCurvature)
                traverseX = endState.x; traverseY = endState.y; traverseAzimuth = endState.azimuth
            }
        }

        return VirtualFocusOutput(output, ja, jb, input.radius, input.spiralLength, input.baselineAB, zhDist, hzDist, elem.curveLength, elem.externalDistance, elem.tangentDefect, zhStation, hyStation, qzStation, yhStation, hzStation, baseEndX, baseEndY)
    }
}
