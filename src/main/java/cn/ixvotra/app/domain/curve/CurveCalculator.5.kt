package cn.ixvotra.app.domain.curve

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Curve and route stakeout calculations. Angles are handled in radians internally, and a bearing
 * `a` moves a point by (cos a, sin a) in (X, Y). Bad input comes back as an output carrying
 * `error` rather than as an exception.
 */
object CurveCalculator {
    enum class PointType { Center, LeftEdge, RightEdge }

    private const val PI = Math.PI
    private const val HALF_PI = PI / 2.0
    private const val TWO_PI = 2.0 * PI

    // ═══════════════════════════════════════════════════════════════════════
    //  复曲线
    // ═══════════════════════════════════════════════════════════════════════
    fun calcCompoundCurve(input: CompoundCurveInput): CompoundCurveOutput {
        fun err(msg: String) = CompoundCurveOutput(error = msg)
        if (input.radiusA <= 0 || input.radiusB <= 0) return err("半径必须大于0")
        if (input.interval <= 0) return err("间距必须大于0")

        val pja = dhhd(input.pjaDeg)
        val pjb = dhhd(input.pjbDeg)
        val jdAz = dhhd(input.azimuthDeg)
        // The turn direction comes from the sign of `pjaDeg` alone. It signs all four segment
        // lengths and the exit azimuth, so the sign of `pjbDeg` has no effect.
        val s = if (input.pjaDeg < 0) -1.0 else 1.0

        val elA = qxySF(input.radiusA, input.spiralLengthA, abs(pja))
        val elB = qxySF(input.radiusB, input.spiralLengthB, abs(pjb))

        val isTangentA = elA.t1
        val isTangentB = elB.t1
        // A negative circular length from `qxySF` is clamped to 0, so the stations below never run
        // backwards.
        val la = maxOf(0.0, elA.ly)
        val lb = maxOf(0.0, elB.ly)
        val fullCurveLen = input.spiralLengthA + la + lb + input.spiralLengthB
        // ZH lies one tangent length `t1` of curve A before JD. Every later station is chained
        // from it.
        val zhSta = input.jdStation - isTangentA
        val hyStaA = zhSta + input.spiralLengthA
        val yh1Sta = hyStaA + la
        val yh2Sta = yh1Sta + lb
        val hzSta = yh2Sta + input.spiralLengthB

        val jdRevAz = jdAz - PI
        // The start point is found by stepping back from JD along the reversed azimuth by that
        // same tangent length.
        val initState = CurveState(input.jdX + cos(jdRevAz) * isTangentA, input.jdY + sin(jdRevAz) * isTangentA, jdAz)

        // Each segment's length is signed by the turn direction. A radius of 0.0 appears only at
        // the ZH start and the HZ end.
        val segs = listOf(
            SegmentParam(0.0, zhSta, input.radiusA, hyStaA, s * input.spiralLengthA),
            SegmentParam(input.radiusA, hyStaA, input.radiusA, yh1Sta, s * la),
            SegmentParam(input.radiusB, yh1Sta, input.radiusB, yh2Sta, s * lb),
            SegmentParam(input.radiusB, yh2Sta, 0.0, hzSta, s * input.spiralLengthB)
        )
        val pts = calculateSegmentPoints(segs, initState, input.interval, input.addStakes,
            input.incrementMode, input.startMode, listOf(zhSta to "ZH", hyStaA to "HY", yh1Sta to "YH1", yh2Sta to "YH2", hzSta to "HZ"),
            input.leftOffset, input.rightOffset, input.stakeAngle, input.stationX, input.stationY, input.backSightX, input.backSightY, false)

        val exIsTangent = elA.t2 + elB.t2

        // The exit direction is the JD azimuth turned by |pja| toward side `s`. The exit point
        // lies `exIsTangent` along it.
        val exAzimuth = jdAz + s * abs(pja)
        return CompoundCurveOutput(
            pts, pja, pjb,
            input.radiusA, input.radiusB, input.spiralLengthA, input.spiralLengthB, isTangentA, isTangentB, la, lb,
            exIsTangent, fullCurveLen,
            zhSta, hyStaA, yh1Sta, yh2Sta, hzSta,
            input.jdX + cos(exAzimuth) * exIsTangent,
            input.jdY + exIsTangent * sin(exAzimuth)
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  综合曲线
    // ═══════════════════════════════════════════════════════════════════════
    fun calcComprehensiveCurve(input: ComprehensiveCurveInput): ComprehensiveCurveOutput {
        fun err(msg: String) = ComprehensiveCurveOutput(error = msg)
        if (input.radius <= 0) return err("半径必须大于0")
        if (input.spacing <= 0) return err("间距必须大于0")
        if (input.spiralLength < 0) return err("缓和曲线长不能小于0")

        val radius = input.radius
        val l0 = input.spiralLength

        val s = if (input.deflectionDMS < 0) -1.0 else 1.0

        // 转角取绝对值，转向由 s 表示
        val alphaRad = abs(dhhd(input.deflectionDMS))
        // A deflection under 1e-12 rad counts as zero.
        if (alphaRad <= 1e-12) return err("转角不能为0")

        val zhAz = dhhd(input.zhAzimuthDeg)
        val jdSta = input.jdStation

        val el = qxyS(jdSta, radius, l0, alphaRad)
        val zhSta = el.zh
        val hyStaA = el.hy
        val qzStaA = el.qz
        val yhSta = el.yh
        val hzSta = el.hz

        val jdRevAz = zhAz - PI
        val isTangent = el.tangentLength
        val initState = CurveState(input.jdX + cos(jdRevAz) * isTangent, input.jdY + sin(jdRevAz) * isTangent, zhAz)

        val segs = listOf(
            SegmentParam(0.0, zhSta, radius, hyStaA, s * l0),
            SegmentParam(radius, hyStaA, radius, yhSta, s * (yhSta - hyStaA)),
            SegmentParam(radius, yhSta, 0.0, hzSta, s * l0)
        )
        val stakeRad = input.stakeAngle * PI / 180.0
        val pts = calculateSegmentPoints(segs, initState, input.spacing, input.addStakes,
            input.incrementMode, input.startMode, listOf(hyStaA to "HY", yhSta to "YH"),
            input.leftOffset, input.rightOffset, input.stakeAngle,
            input.stationX, input.stationY, input.backSightX, input.backSightY, false,
            { a -> (if (s > 0.0) a - HALF_PI else a + HALF_PI) + stakeRad },
            { a -> (if (s > 0.0) a + HALF_PI else a - HALF_PI) + stakeRad })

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
        if (input.elements.size < 2) return ComboOutput(error = "至少需要 2 个线元")
        // A non-positive interval falls back to 5.0 m.
        val interval = if (input.interval > 0) input.interval else 5.0

        val segs = mutableListOf<SegmentParam>()
        for ((first, second) in input.elements.zipWithNext()) {
            var length = second.station - first.station
            // Element pairs 0.001 or less apart, including duplicate or descending stations,
            // produce no segment.
            if (length > 0.001) {
                // The turn side is carried only by the sign of the segment length.
                if (first.direction == -1) length = -length
                segs.add(SegmentParam(first.radius, first.station, second.radius, second.station, length))
            }
        }
        if (segs.isEmpty()) return ComboOutput(error = "无有效线元段")

        // 每段起点的坐标与方位角
        val startStates = mutableListOf(CurveState(input.startX, input.startY, input.startAzimuthDeg * PI / 180.0))
        var prevState = startStates.first()
        segs.forEachIndexed { i, seg ->
            val (startCurve, endCurve) = segmentCurves(seg)
            val segEnd = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            // Each segment's end state becomes the next segment's start. The last end state is not
            // stored, so `startStates[i]` matches `segs[i]`.
            prevState = combinSub(seg.startStation, segEnd, segEnd, prevState.x, prevState.y, prevState.azimuth, startCurve, endCurve)
            if (i < segs.lastIndex) startStates.add(prevState)
        }

        val startStation = segs.first().startStation
        val endStation = segs.last().endStation
        val elementStations = input.elements.map { it.station }
            .filter { it >= startStation - 0.001 && it <= endStation + 0.001 }
        // Full-width commas are accepted as separators. Entries that fail to parse are dropped.
        val addStakes = input.addStake.replace("，", ",").split(",")
            .mapNotNull { parseStationValue(it.trim()) }
        val stations = generateStationsFull(startStation, endStation, interval, elementStations, addStakes,
            input.incrementMode, if (input.startStakeMode == "按整桩距") "按整桩距" else "按起点桩号")

        // If stations repeat, the last element's number wins.
        val numberByStation = input.elements.associate { it.station to it.number }

        val points = mutableListOf<LinePoint>()
        val stakeRad = input.stakeAngle * PI / 180.0
        var index = 0
        for (station in stations) {
            // A station on a shared boundary goes to the earlier segment. Stations outside every
            // segment are skipped and do not advance `index`.
            val segIndex = segs.indexOfFirst { it.startStation - 0.001 <= station && station <= it.endStation + 0.001 }
            if (segIndex < 0) continue
            val seg = segs[segIndex]
            val segStart = startStates[segIndex]
            val (startCurve, endCurve) = segmentCurves(seg)
            val segEnd = if (abs(seg.endStation - seg.startStation) < 1e-9) seg.endStation + 1e-9 else seg.endStation
            val state = combinSub(seg.startStation, segEnd, station, segStart.x, segStart.y, segStart.azimuth, startCurve, endCurve)
            // The azimuth is normalised to [0, 2π), for example -0.1 becomes 6.1832.
            var azimuth = state.azimuth % TWO_PI
            if (azimuth < 0) azimuth += TWO_PI
            val stake = calcFieldStakeout(input.stationX, input.stationY, input.backSightX, input.backSightY, state.x, state.y)

            // 线元编号为空或为 "QD" 时使用序号
            val name = numberByStation.entries.firstOrNull { abs(station - it.key) < 0.01 }?.value
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { it != "QD" }
                ?: "%03d".format(index + 1)

            points.add(LinePoint(station, state.x, state.y, azimuth, PointType.Center, "$name 中桩", stake.first, stake.second))

            // Edge points are emitted only for positive offsets. Left is always azimuth -90° plus
            // the stake angle, whatever the turn side.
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
}
