package cn.ixvotra.app.domain.curve

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object CurveCalculator {

    enum class PointType { Center, LeftEdge, RightEdge }

    fun calcEggCurve(input: EggCurveInput): EggCurveOutput {
        // Invalid input returns an output carrying only the error message.
        if (input.radiusA <= 0 || input.radiusB <= 0)
            return EggCurveOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0)
            return EggCurveOutput(errorMessage = "间距必须大于0")

        val alpha = dhhd(input.pjaDeg)
        val beta = dhhd(input.pjbDeg)
        val az = dhhd(input.azimuthDeg)
        // Turn direction comes from the sign of the angle. qxySE receives the absolute angle, and
        // the direction is applied through signed segment lengths.
        val sign = if (input.pjaDeg < 0) -1.0 else 1.0

        val curveA = qxySE(input.radiusA, input.spiralLengthA, abs(alpha))
        val curveB = qxySE(input.radiusB, input.spiralLengthB, abs(beta), input.dp)

        val t1 = curveA.t1
        val t2 = curveB.t1
        val tangent2 = curveA.t2
        val tangentB2 = curveB.t2

        // Half of the compound spiral is taken from each circular arc, clipped at 0. For example,
        // an arc of 50 with a compound spiral of 30 leaves 35.
        val ly1 = max(0.0, curveA.ly - input.compoundSpiralLength / 2.0)
        val ly2 = max(0.0, curveB.ly - input.compoundSpiralLength / 2.0)
        val totalCurveLen = input.spiralLengthA + ly1 + input.compoundSpiralLength + ly2 + input.spiralLengthB

        val zhStation = input.jdStation - t1
        // Subtracting π reverses the azimuth, so the start point lies t1 behind the intersection
        // point.
        val vpX = input.jdX + (t1 * cos(az - Math.PI))
        val vpY = input.jdY + (t1 * sin(az - Math.PI))

        val hyStation = zhStation + input.spiralLengthA
        val yh1Station = hyStation + ly1
        val qzStation = yh1Station + input.compoundSpiralLength
        val yh2Station = qzStation + ly2
        val hzStation = yh2Station + input.spiralLengthB

        val segments = listOf(
            SegmentParam(0.0, zhStation, input.radiusA, hyStation, sign * input.spiralLengthA),
            SegmentParam(input.radiusA, hyStation, input.radiusA, yh1Station, sign * ly1),
            SegmentParam(input.radiusA, yh1Station, input.radiusB, qzStation, sign * input.compoundSpiralLength),
            SegmentParam(input.radiusB, qzStation, input.radiusB, yh2Station, sign * ly2),
            SegmentParam(input.radiusB, yh2Station, 0.0, hzStation, sign * input.spiralLengthB)
        )

        val initialState = CurveState(vpX, vpY, az)

        val points = calculateSegmentPoints(
            segments = segments,
            initialState = initialState,
            interval = input.interval,
            addStakes = input.addStakes,
            incrementMode = input.incrementMode,
            startMode = input.startMode,
            namedStations = listOf(
                Pair(zhStation, "ZH"), Pair(hyStation, "HY"),
                Pair(yh1Station, "YH1"), Pair(qzStation, "QZ"),
                Pair(yh2Station, "YH2"), Pair(hzStation, "HZ")
            ),
            leftOffset = input.leftOffset,
            rightOffset = input.rightOffset,
            stakeAngle = input.stakeAngle,
            stationX = input.stationX,
            stationY = input.stationY,
            backSightX = input.backSightX,
            backSightY = input.backSightY,
            isGauss = false,
            getLeftAngle = { if (sign > 0) it + Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 else it - Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 },
            getRightAngle = { if (sign > 0) it - Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 else it + Math.PI / 2.0 + input.stakeAngle * Math.PI / 180.0 }
        )

        val tanHzLen = tangent2 + tangentB2 + input.dp / sin(abs(beta))
        // The exit azimuth is the entry azimuth turned by alpha in the turn direction.
        val azOut = az + (sign * abs(alpha))
        val hzX = input.jdX + (tanHzLen * cos(azOut))
        val hzY = input.jdY + (tanHzLen * sin(azOut))

        return EggCurveOutput(
            points, alpha, beta, input.radiusA, input.radiusB, input.spiralLengthA, input.spiralLengthB,
            input.compoundSpiralLength, t1, t2, ly1, ly2,
            tanHzLen, totalCurveLen, zhStation, hyStation, yh1Station,
            qzStation, yh2Station, hzStation, hzX, hzY
        )
    }

    fun calcSCurve(input: SCurveInput): SCurveOutput {
        if (input.radiusA <= 0 || input.radiusB <= 0) return SCurveOutput(errorMessage = "半径必须大于0")
        if (input.interval <= 0) return SCurveOutput(errorMessage = "间距必须大于0")

        val alpha = dhhd(abs(input.jaDeg))
        val beta = dhhd(abs(input.jbDeg))
        val az = input.azimuthDeg * Math.PI / 180.0
        val sign = if (input.jaDeg >= 0) 1.0 else -1.0

        val curveA = qxyS(input.jdStation, input.radiusA, input.spiralLengthA, alpha)
        val curveB = qxyS(input.jdStation, input.radiusB, input.spiralLengthB, beta)

        val t1 = curveA.tangentLength
        val t2 = curveB.tangentLength

        val ly1 = curveA.circularLength
        val ly2 = curveB.circularLength

        val totalTangentLength = t1 + t2
        val totalCurveLength = ly1 + ly2 + 2.0 * input.spiralLengthA + 2.0 * input.spiralLengthB

        val zhStation = input.jdStation - t1
        val vpX = input.jdX + (t1 * cos(az - Math.PI))
        val vpY = input.jdY + (t1 * sin(az - Math.PI))

        val hyStation = zhStation + input.spiralLengthA
        // YH lies after curve A's entry spiral, its arc and its exit spiral.
        val yhStation = zhStation + input.spiralLengthA * 2.0 + ly1
        val czStation = zhStation + input.spiralLengthA * 2.0 + ly1 + input.spiralLengthB
        val hzStation = zhStation + input.spiralLengthA * 2.0 + ly1 + input.spiralLengthB * 2.0 + ly2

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
            // A zero-length segment, such as a spiral of length 0, is widened by 1e-9 so that
            // combinSub always gets distinct start and end stations.
            val segEnd = if (abs(segment.endStation - segment.startStation) < 1e-9) segment.endStation + 1e-9 else segment.endStation
            // 1e-30 stands in for zero curvature on the straight end of a spiral
            var startCurve = if (segment.startRadius > 1e-9) 1.0 / segment.startRadius else 1e-30
            var endCurve = if (segment.endRadius > 1e-9) 1.0 / segment.endRadius else 1e-30
            // A negative length marks a turn in the other direction. Both curvatures are negated
            // so that the sign alone carries the turn.
            if (segment.length < 0.0) {
                endCurve = -endCurve
                startCurve = -startCurve
            }
            if (i < segments.lastIndex) {
                val state = combinSub(segStart, segEnd, segEnd, segment.startX, segment.startY, segment.startAzimuth, startCurve, endCurve)
                segments[i + 1] = segments[i + 1].copy(startX = state.x, startY = state.y, startAzimuth = state.azimuth)
            }
        }

        val startStation = segments.first().startStation
        val endStation = segments.last().endStation
        val stakes = mutableListOf<Double>()
        // In this mode the start is rounded up to a multiple of the interval. For example, start
        // 1234.5 with interval 20 gives ceil(61.725) * 20 = 1240.
        var station = if (input.incrementMode == "整桩号") ceil(startStation / input.interval) * input.interval else startStation
        if (input.startMode == "按起点桩号") {
            if (!hasStakeNear(stakes, startStation)) stakes.add(startStation)
        } else if (input.incrementMode == "整桩距") {
            station = input.interval + startStation
        }
        // If the first grid station already sits within 1 mm of the start stake, it is skipped so
        // the two are not duplicated.
        if (hasStakeNear(stakes, station)) station += input.interval
        // The 0.001 margin stops a grid stake falling within 1 mm of the end, because the end
        // stake is added separately below.
        while (station <= endStation - 0.001) {
            if (!hasStakeNear(stakes, station)) stakes.add(station)
            station += input.interval
        }
        if (!hasStakeNear(stakes, endStation)) stakes.add(endStation)
        for (stake in input.addStakes) {
            val value = stake.toDouble()
            // Extra stakes outside the curve, beyond a 1 mm tolerance, are dropped without notice.
            if (!hasStakeNear(stakes, value) && value >= startStation - 0.001 && value <= endStation + 0.001) {
                stakes.add(value)
            }
        }
        // Segment boundaries are always staked, so every key point gets a computed position.
        for (segment in segments) {
            if (!hasStakeNear(stakes, segment.startStation)) stakes.add(segment.startStation)
            if (!hasStakeNear(stakes, segment.endStation)) stakes.add(segment.endStation)
        }
        // Stakes are added grid first, then extras, then boundaries, so they must be sorted before
        // points are numbered in station order.
        stakes.sort()

        val points = mutableListOf<LinePoint>()
        var index = 0
        for (stake in stakes) {
            // With the tolerance, a boundary stake matches the earlier segment first. A stake that
            // matches no segment produces no point.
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
                // Kotlin's % keeps the sign of the dividend, so a negative result such as -0.5
                // becomes -0.5 + 2π. This keeps the azimuth in [0, 2π).
                var azimuth = rawAzimuth % (Math.PI * 2.0)
                if (azimuth < 0.0) azimuth += Math.PI * 2.0
                // Only ZH, YH and HZ are named, within 5 mm. Every other centre stake gets a
                // numbered plain label.
                val name = when {
                    abs(stake - zhStation) < 0.005 -> "ZH"
                    abs(stake - yhStation) < 0.005 -> "YH"
                    abs(stake - hzStation) < 0.005 -> "HZ"
                    else -> ""
                }
                val stakeout = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, x, y)
                // The index counts centre points only. Edge points carry an empty name.
                index++
                points.add(
                    LinePoint(
                        stake, x, y, azimuth, PointType.Center,
                        if (name.isEmpty()) "$index 中桩" else "$index $name",
                        stakeout.first, stakeout.second
                    )
                )
                // An offset of exactly zero produces no edge point on that side.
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

        val azOut = az + alpha
        val endX = input.jdX + (cos(azOut) * totalTangentLength)
        val endY = input.jdY + (sin(azOut) * totalTangentLength)

        return SCurveOutput(
            points, alpha, beta, input.radiusA, input.radiusB, input.spiralLengthA, input.spiralLengthB,
            t1, t2, ly1, ly2, totalTangentLength, totalCurveLength,
            zhStation, hyStation, yhStation, czStation, hzStation, endX, endY
        )
    }

    /**
     * Stations within 1 mm count as the same stake. Each check scans the whole list.
     */
    private fun hasStakeNear(list: List<Double>, station: Double): Boolean {
        return list.any { Math.abs(it - station) < 0.001 }
    }
}
