package cn.ixvotra.app.domain.curve

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Stations within 0.001 of each other count as the same one; every add below checks that before
 * inserting.
 */
object CurveCalculator {

    enum class PointType { Center, LeftEdge, RightEdge }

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
        includeEndpointStations: Boolean
    ): List<Double> {
        val result = mutableListOf<Double>()

        // 根据输入类型计算起始点
        var firstStation = if (inputIntervalType == "整桩号") {
            // With "整桩号" the first station rounds up to a multiple of interval, e.g. start 123.4
            // and interval 20 give 140.
            ceil(startStation / interval) * interval
        } else {
            startStation
        }

        // 若用户选择按起点桩号开始，把 start 原样加入
        if (includeEndpointStations && startStationType == "按起点桩号") {
            if (!result.any { abs(it - startStation) < 0.001 }) result.add(startStation)
        } else if (inputIntervalType == "整桩距") {
            // With "整桩距" and no start station kept, stations are spaced from the start, e.g. start
            // 123.4 and interval 20 give 143.4, 163.4, …
            firstStation = startStation + interval
        }

        // 避免重复加入 firstStation
        if (result.any { abs(it - firstStation) < 0.001 })
            firstStation += interval

        var current = firstStation

        // 添加整桩号
        while (current <= endStation - 0.001) {
            if (!result.any { station -> abs(station - current) < 0.001 })
                result.add(current)
            current += interval
        }

        // 添加特殊断点
        specialBreakPoints.forEach { bp ->
            if (bp > startStation + 0.001 && bp < endStation - 0.001) {
                if (!result.any { station -> abs(station - bp) < 0.001 })
                    result.add(bp)
            }
        }

        // 去重 + 终点桩号：将终点桩号追加到序列末尾
        if (includeEndpointStations && !result.any { station -> abs(station - endStation) < 0.001 }) {
            result.add(endStation)
        }

        // 添加补加桩号
        additionalStations.forEach { sta ->
            if (sta >= startStation - 0.001 && sta <= endStation + 0.001) {
                if (!result.any { station -> abs(station - sta) < 0.001 })
                    result.add(sta)
            }
        }

        // Sorting is required because break points, the end and additional stations are appended
        // out of order.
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
        if (segments.isEmpty()) return emptyList()

        // 1. 计算各分段连接点（简化：用累积方式）
        val segmentEndPoints = mutableListOf<CurveState>()
        // segmentEndPoints[i] holds the start state of segment i; the final end is not stored so
        // indices match segments.
        segmentEndPoints.add(startPoint)

        var currentPoint = startPoint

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

        // A station within 0.001 of a shared boundary goes to the earlier segment, because
        // indexOfFirst takes the first match. Stations outside every segment produce no point.
        stationNumbers.forEach { stationValue ->
            // 确定该桩号在哪个分段
            val segmentIndex = segments.indexOfFirst { segment ->
                stationValue >= segment.startStation - 0.001 &&
                        stationValue <= segment.endStation + 0.001
            }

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

                // Despite the name, this is the azimuth in radians wrapped to [0, 2π).
                var azimuthDegrees = centerPoint.azimuth % (2 * Math.PI)
                if (azimuthDegrees < 0) azimuthDegrees += 2 * Math.PI

                // 特殊断点名称
                val specialBreakPointName = specialBreakPointsWithNames.find {
                    // The name lookup uses a wider 0.01 tolerance than the 0.001 used when
                    // building stations.
                    abs(stationValue - it.first) < 0.01
                }?.second ?: ""

                // 现场放样
                val fieldResult = calcFieldStakeout(stationCoordX, stationCoordY,
                    backSightCoordX, backSightCoordY, centerPoint.x, centerPoint.y)

                // 拼标签：点号 + 文字名
                pointNumber++
                val textName = if (specialBreakPointName.isEmpty()) "中桩" else specialBreakPointName
                val label = "$pointNumber $textName"

                pointList.add(LinePoint(stationValue, centerPoint.x, centerPoint.y, azimuthDegrees,
                    PointType.Center, label, fieldResult.first, fieldResult.second))

                // A zero offset produces no edge point for that side.
                if (leftOffset != 0.0) {
                    val leftAzimuth = leftAzimuth(azimuthDegrees)
                    val leftX = centerPoint.x + cos(leftAzimuth) * leftOffset
                    val leftY = centerPoint.y + sin(leftAzimuth) * leftOffset
                    val leftStakeoutResult =
                        calcFieldStakeout(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY, leftX, leftY)
                    pointList.add(LinePoint(stationValue, leftX, leftY, azimuthDegrees,
                        PointType.LeftEdge, "",
                        leftStakeoutResult.first, leftStakeoutResult.second))
                }

                if (rightOffset != 0.0) {
                    val rightAzimuth = rightAzimuth(azimuthDegrees)
                    val rightX = centerPoint.x + cos(rightAzimuth) * rightOffset
                    val rightY = centerPoint.y + sin(rightAzimuth) * rightOffset
                    val rightStakeoutResult =
                        calcFieldStakeout(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY, rightX, rightY)
                    pointList.add(LinePoint(stationValue, rightX, rightY, azimuthDegrees,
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
        val segmentLength = abs(endStation - startStation)
        // With a zero-length span the curvature rate below would divide by zero, so the start
        // state is returned unchanged.
        if (segmentLength < 1e-9) {
            return CurveState(startX, startY, startAzimuth)
        }

        val deltaStation = abs(currentStation - startStation)

        // 计算方位角
        val curvatureDiff = endCurvature - startCurvature
        // Curvature changes linearly along the segment, so the azimuth is a0 + k0·d +
        // (k1−k0)·d²/(2L). For example, k0 = 0, k1 = 1/100, L = 50 and d = 50 give a change of
        // 0.25 rad.
        val arcDifference = curvatureDiff / segmentLength * deltaStation
        val sumCurvature = startCurvature * 2.0 + arcDifference
        val deltaAzimuth = sumCurvature * deltaStation / 2.0
        val currentAzimuth = startAzimuth + deltaAzimuth

        // 使用Simpson积分计算坐标
        val dx: Double
        val dy: Double

        // Longer spans get more Simpson panels to keep the integration error down.
        val segCount = when {
            deltaStation <= 50 -> 20
            deltaStation <= 100 -> 40
            else -> 80
        }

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
            val t = (2.0 * i + 1.0) / (2.0 * segCount)
            // The midpoint of each panel is weighted 4; this uses the same azimuth formula as
            // above, evaluated at fraction t of d.
            val azimuthAtT = startAzimuth + deltaStation * (startCurvature * 2.0 + curvatureDiff / segmentLength * deltaStation * t) * t / 2.0
            sumCos4 += cos(azimuthAtT)
            sumSin4 += sin(azimuthAtT)
        }

        // 计算2倍项
        for (i in 1 until segCount) {
            val t = i.toDouble() / segCount
            // i / (2·segCount) equals t/2, so this matches the formula above at the panel
            // boundaries, which are weighted 2.
            val azimuthAtT = startAzimuth + deltaStation * (startCurvature * 2.0 + curvatureDiff / segmentLength * deltaStation * t) * i / (2.0 * segCount)
            sumCos2 += cos(azimuthAtT)
            sumSin2 += sin(azimuthAtT)
        }

        // This is composite Simpson with panel width dp: (dp/6)·(f0 + 4Σmid + 2Σinner + fn).
        dx = dp / 6.0 * (cosStartAz + 4.0 * sumCos4 + 2.0 * sumCos2 + cosCurrentAz)
        dy = dp / 6.0 * (sinStartAz + 4.0 * sumSin4 + 2.0 * sumSin2 + sinCurrentAz)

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
            return Pair(0.0, 0.0)
        }
        val azimuthToBackSight = normalizedAzimuth(stationCoordX, stationCoordY, backSightCoordX, backSightCoordY)
        val azimuthToTarget = normalizedAzimuth(stationCoordX, stationCoordY, targetCoordX, targetCoordY)

        // 计算视线方位角（水平角）
        var horizontalAngle = azimuthToTarget - azimuthToBackSight
        // The angle is turned from the backsight direction to the target and kept in [0, 2π). For
        // example, a backsight at 350° and a target at 10° give 20°.
        if (horizontalAngle < 0.0) horizontalAngle += 2.0 * Math.PI

        // 计算视线长度
        val deltaX = targetCoordX - stationCoordX
        val deltaY = targetCoordY - stationCoordY
        val distance = sqrt(deltaX.pow(2.0) + deltaY.pow(2.0))

        return Pair(horizontalAngle, distance)
    }

    /**
     * 计算方位角（弧度值，0~2π）
     */
    private fun normalizedAzimuth(fromX: Double, fromY: Double, toX: Double, toY: Double): Double {
        // atan2(dy, dx) measures the angle from the +X axis toward +Y.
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
        // If there is no spiral, no radius or no length, the point lies straight ahead: (l, 0).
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
            // The spiral tangent angle is s²/(2·R·Ls), so it reaches Ls/(2R) at the full spiral
            // length.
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
        // Null means no curve at this JD: either there is no radius or the tangents do not turn.
        if (jd.radius <= 1e-6 || abs(turn) < 1e-9) return null
        val absAlpha = abs(turn)
        val sign = if (turn > 0) 1.0 else -1.0

        if (jd.ls1 <= 1e-6 && jd.ls2 <= 1e-6) {
            // 单圆曲线
            val tl1 = jd.radius * tan(absAlpha / 2.0)
            val cl = jd.radius * absAlpha
            val e = jd.radius / cos(absAlpha / 2.0) - jd.radius
            return JdCurveInfo(jd.radius, 0.0, 0.0, tl1, tl1, cl, cl, e, sign, turn)
        } else {
            // 缓和曲线(基本型)
            val ls1 = jd.ls1
            val r1 = jd.radius
            val ls2 = jd.ls2
            val r2 = jd.radius
            // p is the shift of the circle and q is the tangent offset of the spiral. For R = 100
            // and Ls = 40: p ≈ 0.6657, q ≈ 19.973.
            val p1 = ls1 * ls1 / (24.0 * r1) - ls1.pow(4.0) / (2688.0 * r1.pow(3.0))
            val p2 = ls2 * ls2 / (24.0 * r2) - ls2.pow(4.0) / (2688.0 * r2.pow(3.0))
            val q1 = ls1 / 2.0 - ls1.pow(3.0) / (240.0 * r1.pow(2.0))
            val q2 = ls2 / 2.0 - ls2.pow(3.0) / (240.0 * r2.pow(2.0))
            val arh1 = jd.radius + p1
            val arh2 = jd.radius + p2
            val t1 = arh1 * tan(absAlpha / 2.0) + q1
            val t2 = arh2 * tan(absAlpha / 2.0) + q2
            val cs = ls1
            val csy = ls2
            // Each spiral uses Ls/(2R) of the turn, so the arc keeps R·α − (Ls1+Ls2)/2. It is
            // clamped at 0 when the spirals consume the whole turn.
            val yh = jd.radius * absAlpha - (cs + csy) / 2.0
            val ltc1 = maxOf(0.0, yh)
            val cl = cs + ltc1 + csy
            val e = (jd.radius + (p1 + p2) / 2.0) / cos(absAlpha / 2.0) - jd.radius
            return JdCurveInfo(jd.radius, ls1, ls2, t1, t2, cl, ltc1, e, sign, turn)
        }
    }

    /**
     * 计算JD链上指定桩号处的坐标
     */
    private fun calcJdStationCoords(station: Double, elem: JdChainElement): CurveState {
        if (elem.type == "line") {
            // A station before ss gives a negative distance and extrapolates backward along the
            // tangent.
            val dist = station - elem.ss
            val az = normalizeRadians(elem.st)
            return CurveState(elem.sx + cos(az) * dist, elem.sy + dist * sin(az), az)
        }
        when (elem.type) {
            "spiral_in" -> {
                // 入缓：从 ZH 点沿前进方向
                val dist = station - elem.ss
                val (sdx, sdy) = spiralCoordsNumerical(dist, elem.radius, elem.ls1)
                val x = elem.zhX + cos(elem.azIn) * sdx - elem.dirSign * sdy * sin(elem.azIn)
                val y = elem.zhY + sdx * sin(elem.azIn) + elem.dirSign * sdy * cos(elem.azIn)
                val az = normalizeRadians(
                    elem.azIn + elem.dirSign * dist * dist / (elem.radius * 2.0 * maxOf(elem.ls1, 1e-9))
                )
                return CurveState(x, y, az)
            }
            "circle" -> {
                val dist = station - elem.ss
                // The polar angle of the start point about the centre advances by dist/R on the
                // turning side.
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
                val (sdx, sdy) = spiralCoordsNumerical(dist, elem.radius, elem.ls2)
                val x = elem.hzX - cos(elem.azOut) * sdx - elem.dirSign * sdy * sin(elem.azOut)
                val y = elem.hzY - sdx * sin(elem.azOut) + elem.dirSign * sdy * cos(elem.azOut)
                val az = normalizeRadians(
                    elem.azOut - elem.dirSign * dist * dist / (elem.radius * 2.0 * maxOf(elem.ls2, 1e-9))
                )
                return CurveState(x, y, az)
            }
        }
        // An unrecognised type returns the element's start point and start azimuth.
        return CurveState(elem.sx, elem.sy, elem.st)
    }
}
