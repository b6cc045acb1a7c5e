package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CurveCalculator {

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
        // A zero or negative interval would leave the stake loop below stuck forever.
        if (input.radius <= 0) return ThreePointOutput(message = "半径必须大于0")
        if (input.interval <= 0) return ThreePointOutput(message = "间距必须大于0")

        // 偏角转弧度
        val e1Rad = dhhd(abs(input.jaDeg))
        val e2Rad = dhhd(abs(input.jbDeg))
        val e3Rad = dhhd(abs(input.jcDeg))
        val e = e1Rad + e2Rad + e3Rad
        val azFirst = input.azimuthDeg * PI / 180.0

        // The turn side comes only from the sign of the first deflection, since the angles above
        // use absolute values.
        val direction = if (input.jaDeg < 0) -1.0 else 1.0

        // AC距离
        val acDist = sqrt(input.baselineAB * input.baselineAB + input.baselineBC * input.baselineBC
                + 2 * input.baselineAB * input.baselineBC * cos(e2Rad))
        if (acDist <= 1e-9) return ThreePointOutput(message = "AC距离过小")

        // 三角形解算
        val gamma = input.baselineBC / acDist * sin(e2Rad)
        val beta = input.baselineAB / acDist * sin(e2Rad)
        if (abs(1 - gamma * gamma) <= 1e-10 || abs(1 - beta * beta) <= 1e-10)
            return ThreePointOutput(message = "角度计算异常")

        // atan2 with a non-negative cosine always gives the acute solution, in [-π/2, π/2].
        val gammaAngle = atan2(gamma, sqrt(1 - gamma * gamma))
        val betaAngle = atan2(beta, sqrt(1 - beta * beta))

        // sin(e) is the divisor in the next two lines.
        if (abs(sin(e)) <= 1e-10) return ThreePointOutput(message = "偏角之和过小")
        val acFinalLength = sin(e3Rad + betaAngle) / sin(e) * acDist
        val cdFinalLength = sin(e1Rad + gammaAngle) / sin(e) * acDist

        // 曲线要素
        val ls = if (input.spiralLength > 0) input.spiralLength else 1e-6
        val curveElements = qxyS(input.jdStation, input.radius, ls, e)
        val spiralOnefinpoint = curveElements.tangentLength - acFinalLength
        val spiralTwofinpoint = curveElements.tangentLength - cdFinalLength

        // 关键点桩号
        val zhMile = input.jdStation - spiralOnefinpoint                  // 直缓点
        val hyMile = input.spiralLength + zhMile                          // 缓圆点
        val qzMile = zhMile + curveElements.curveLength / 2.0             // 曲中点
        val yhMile = zhMile + curveElements.curveLength - input.spiralLength  // 圆缓点
        val hzMile = zhMile + curveElements.curveLength                   // 缓直点

        // ===== 计算各关键点坐标 =====
        // ZH坐标：以JD坐标为原点，沿第一条边反向延伸 spiralOnefinpoint
        val azFirstReverse = azFirst - PI  // 反向方位角
        val zhX = input.jdX + cos(azFirstReverse) * spiralOnefinpoint
        val zhY = input.jdY + sin(azFirstReverse) * spiralOnefinpoint

        // B点坐标
        val bX = input.jdX + input.baselineAB * cos(azFirst + direction * e1Rad)
        val bY = input.jdY + input.baselineAB * sin(azFirst + direction * e1Rad)

        // C点坐标
        val acAzimuth = azFirst + direction * e1Rad + direction * gammaAngle
        val cX = input.jdX + cos(acAzimuth) * acDist
        val cY = input.jdY + sin(acAzimuth) * acDist

        // 逐桩桩号列表
        val addStakes = mutableListOf<Double>()

        // 首个递增桩号
        var currentPrev: Double = if (input.incrementMode == "整桩号") {
            // Rounds ZH up to the next multiple. With ZH = 1234.5 and interval 20, this gives
            // 1240.
            ceil(zhMile / input.interval) * input.interval
        } else zhMile

        if (input.startMode == "按起点桩号") {
            // 起点桩号加入列表
            if (!addStakes.any { abs(it - zhMile) < 0.001 }) {
                addStakes.add(zhMile)
            }
        } else {
            if (input.incrementMode == "整桩距") {
                // 起点从直缓点后一个间距开始
                currentPrev = zhMile + input.interval
            }
        }

        // Stations closer than 0.001 count as the same, so a stake that lands on ZH moves on one
        // interval.
        if (addStakes.any { abs(it - currentPrev) < 0.001 }) currentPrev += input.interval
        // HZ is excluded here and added once at the end, which avoids a near-duplicate.
        val maxEnd = hzMile - 0.001
        while (currentPrev <= maxEnd) {
            if (!addStakes.any { abs(it - currentPrev) < 0.001 }) {
                addStakes.add(currentPrev)
            }
            currentPrev += input.interval
        }
        // 添加特殊点（在范围内）
        for (point in listOf(hyMile, qzMile, yhMile)) {
            if (point > zhMile + 0.001 && point < maxEnd && !addStakes.any { abs(it - point) < 0.001 }) {
                addStakes.add(point)
            }
        }
        // 确保HZ点始终包含在列表中
        if (!addStakes.any { abs(it - hzMile) < 0.001 }) {
            addStakes.add(hzMile)
        }

        // 附加桩：仅保留ZH~HZ范围内的桩号
        for (p in input.addStakes) {
            if (!addStakes.any { abs(it - p) < 0.001 }) {
                if (p >= zhMile - 0.001 && p <= hzMile + 0.001) addStakes.add(p)
            }
        }
        // The segment walk needs stakes in station order.
        addStakes.sort()

        // 构建段结构
        val segs = listOf(
            CurveSegment(0.0, zhMile, input.radius, hyMile, direction * input.spiralLength, zhX, zhY, azFirst),
            CurveSegment(input.radius, hyMile, input.radius, yhMile, direction * curveElements.circularLength, 0.0, 0.0, 0.0),
            CurveSegment(input.radius, yhMile, 0.0, hzMile, direction * input.spiralLength, 0.0, 0.0, 0.0)
        )

        var preX = segs[0].startX; var preY = segs[0].startY
        var preA = segs[0].startAzimuth

        val allPoints = mutableListOf<LinePoint>()
        // 中桩序号
        var centerIndex = 0

        for (si in segs.indices) {
            val seg = segs[si]
            val ss = seg.startStation
            var se = seg.endStation
            // Keeps a zero-length segment from having equal start and end stations.
            if (abs(se - ss) < 1e-9) se += 1e-9

            // A straight end, with radius 0, gets near-zero curvature instead of 1/0, so the
            // spiral can run from straight to arc.
            val startKs2: Double = if (seg.startRadius > 0) 1.0 / seg.startRadius else 1e-30
            val endKs2: Double = if (seg.endRadius > 0) 1.0 / seg.endRadius else 1e-30
            // The sign of the segment length carries the turn direction, and this applies it to
            // both curvatures.
            val dir = if (seg.length < 0) -1.0 else 1.0
            val startKs = dir * startKs2
            val endKs = dir * endKs2

            for (sp in addStakes) {
                // 后续段跳过与段起点重合的桩（已由前一段生成）
                if (si > 0 && abs(sp - ss) < 0.001) continue
                if (sp < ss - 0.001 || sp > se + 0.001) continue

                // 坐标
                val (fX, fY, rawA) = combinSub(ss, se, sp, preX, preY, preA, startKs, endKs)
                // Kotlin's % keeps the sign of the dividend, so a negative result needs 2π added.
                // For example, -0.5 becomes about 5.78, which keeps azimuths in [0, 2π).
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
                    // The left edge sits at azimuth − 90°, rotated by stakeAngle.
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
                val finalResult = combinSub(ss, se, se, preX, preY, preA, startKs, endKs)
                preX = finalResult.x
                preY = finalResult.y
                preA = finalResult.azimuth
            }
        }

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

    enum class PointType { Center, LeftEdge, RightEdge }

}
