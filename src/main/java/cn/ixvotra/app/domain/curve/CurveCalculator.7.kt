package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CurveCalculator {

    enum class PointType {
        Center,
        LeftEdge,
        RightEdge
    }

    /**
     * Needs at least two intersection points. With fewer it returns only an error and no points.
     */
    fun calcJDFullLayout(input: JDFullInput): JDFullOutput {
        if (input.jdRows.size < 2) {
            return JDFullOutput(error = "至少需要 2 个交点")
        }
        // A zero or negative interval falls back to a 20 m stake spacing.
        val interval = if (input.interval > 0.0) input.interval else 20.0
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
        val segAz = (0 until segCount).map { i ->
            atan2(jds[i + 1].y - jds[i].y, jds[i + 1].x - jds[i].x)
        }
        val ipAz = segAz
        // Azimuths are given in degrees from north; 0.0 means "not set"
        val startDirection = if (input.startAzimuthDeg == 0.0) {
            null
        } else {
            // Converts a bearing measured clockwise from north into a math angle measured
            // counter-clockwise from +x. For example, 90° (east) becomes 0 rad and 30° becomes
            // π/3.
            normalizeRadians((90.0 - input.startAzimuthDeg) * PI / 180.0)
        }
        val endDirection = if (input.endAzimuthDeg == 0.0) {
            null
        } else {
            normalizeRadians((90.0 - input.endAzimuthDeg) * PI / 180.0)
        }

        // A null entry means that point has no curve. The route then passes straight through its
        // coordinates.
        val curves = MutableList<JdCurveInfo?>(jdSize) { null }

        if (startDirection != null && jdSize > 1) {
            val ipAzBeyondStart = segAz[0]
            val turn = turnByDirection(jds[0].turnDirection, startDirection, ipAzBeyondStart)
            computeJdCurveInfo(jds[0], turn)?.let { base ->
                curves[0] = base.copy(
                    zhX = jds[0].x - base.t1 * cos(startDirection),
                    zhY = jds[0].y - base.t1 * sin(startDirection),
                    hzX = jds[0].x + base.t2 * cos(ipAzBeyondStart),
                    hzY = jds[0].y + base.t2 * sin(ipAzBeyondStart),
                    startAngle = startDirection,
                    endAngle = ipAzBeyondStart
                )
            }
        }
        // Only interior points are filled here. The first and last points get curves only when a
        // start or end azimuth was given.
        for (i in 1 until segCount) {
            val az1 = ipAz[i - 1]
            val az2 = ipAz[i]
            val turn = turnByDirection(jds[i].turnDirection, az1, az2)
            computeJdCurveInfo(jds[i], turn)?.let { base ->
                curves[i] = base.copy(
                    zhX = jds[i].x - base.t1 * cos(az1),
                    zhY = jds[i].y - base.t1 * sin(az1),
                    hzX = jds[i].x + base.t2 * cos(az2),
                    hzY = jds[i].y + base.t2 * sin(az2),
                    startAngle = az1,
                    endAngle = az2
                )
            }
        }
        if (endDirection != null && jdSize > 1) {
            val lastJd = jds.last()
            val prevDirection = normalizeRadians(segAz[jdSize - 2])
            computeJdCurveInfo(lastJd, turnByDirection(lastJd.turnDirection, prevDirection, endDirection))?.let { base ->
                curves[jdSize - 1] = base.copy(
                    zhX = lastJd.x - base.t1 * cos(prevDirection),
                    zhY = lastJd.y - base.t1 * sin(prevDirection),
                    hzX = lastJd.x + base.t2 * cos(endDirection),
                    hzY = lastJd.y + base.t2 * sin(endDirection),
                    startAngle = prevDirection,
                    endAngle = endDirection
                )
            }
        }

        val elements = mutableListOf<JdChainElement>()
        // The first point's station belongs to the point itself, so a curve there begins t1
        // earlier.
        var runningStation = parseStationValue(jds[0].stationRaw) ?: 0.0
        curves[0]?.let { curve ->
            val zhStation = runningStation - curve.t1
            addCurve(elements, curve, jds[0].name, zhStation)
            runningStation = zhStation + curve.curveLength
        }

        for (i in 0 until segCount) {
            val startPoint = curves[i]?.let { it.hzX to it.hzY } ?: (jds[i].x to jds[i].y)
            val next = curves[i + 1]
            val endPoint = next?.let { it.zhX to it.zhY } ?: (jds[i + 1].x to jds[i + 1].y)
            val linLen = sqrt((endPoint.first - startPoint.first).let { it * it } + (endPoint.second - startPoint.second).let { it * it })
            // Gaps of 0.1 m or less add no line element. This keeps rounding slivers between
            // adjacent curves out of the chain.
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
            if (next != null) {
                addCurve(elements, next, jds[i + 1].name, runningStation)
                runningStation += next.curveLength
            }
        }

        if (elements.isEmpty()) {
            return JDFullOutput(error = "无有效路线元素")
        }

        val boundaries = mutableListOf<Double>()
        elements.forEach { e ->
            boundaries.add(e.ss)
            boundaries.add(e.es)
            // Circles longer than 0.01 also get a midpoint stake.
            if (e.type == "circle" && e.es - e.ss > 0.01) {
                boundaries.add(e.ss + (e.es - e.ss) / 2.0)
            }
        }
        // Accepts both full-width and ASCII commas. Tokens that don't parse are dropped.
        val addStakes = input.addStake
            .replace("，", ",")
            .split(",")
            .mapNotNull { parseStationValue(it.trim()) }
            .toList()
        val mainStations = generateStationsFull(
            elements.first().ss, elements.last().es,
            interval, boundaries,
            addStakes,
            input.incrementMode, input.startStakeMode
        )
        val mainPoints = jdFullMainPoints(elements)
        val list = mutableListOf<LinePoint>()
        val stakeAngleRad = input.stakeAngle * PI / 180.0

        var pointIdx = 0
        for (station in mainStations) {
            // On a shared boundary the later element wins. Stations outside every element (±0.001)
            // are skipped and do not advance pointIdx.
            val elemIdx = elements.indices.lastOrNull { idx ->
                station >= elements[idx].ss - 0.001 && station <= elements[idx].es + 0.001
            } ?: continue
            val element = elements[elemIdx]
            val coords = calcJdStationCoords(station, element)
            // coords.y fills the first coordinate slot and coords.x the second. The edge points
            // below use the same order so all rows match.
            val px = coords.y
            val py = coords.x
            val name = jdFullPointName(station, elemIdx, elements, pointIdx)
            val (fAngle, fDist) = calcFieldStakeout(
                input.stationX, input.stationY, input.backSightX, input.backSightY, px, py
            )
            list.add(LinePoint(station, px, py, coords.azimuth, PointType.Center, name, fAngle, fDist))

            if (input.leftOffset != 0.0) {
                // Adding π/2 points to the left of the direction of travel. stakeAngle rotates
                // both edge offsets by the same amount.
                val leftAngle = coords.azimuth + PI / 2.0 + stakeAngleRad
                val lx = coords.x + input.leftOffset * cos(leftAngle)
                val ly = coords.y + input.leftOffset * sin(leftAngle)
                val (la, ld) = calcFieldStakeout(
                    input.stationX, input.stationY, input.backSightX, input.backSightY, ly, lx
                )
                list.add(LinePoint(station, ly, lx, coords.azimuth, PointType.LeftEdge, "", la, ld))
            }
            if (input.rightOffset != 0.0) {
                val rightAngle = coords.azimuth - PI / 2.0 + stakeAngleRad
                val rx = coords.x + input.rightOffset * cos(rightAngle)
                val ry = coords.y + input.rightOffset * sin(rightAngle)
                val (ra, rd) = calcFieldStakeout(
                    input.stationX, input.stationY, input.backSightX, input.backSightY, ry, rx
                )
                list.add(LinePoint(station, ry, rx, coords.azimuth, PointType.RightEdge, "", ra, rd))
            }
            pointIdx++
        }

        val centerPoints = list.filter { it.type == PointType.Center }
        // With no centre points the length is 0.
        val maxS = centerPoints.maxOfOrNull { it.station } ?: 0.0
        val minS = centerPoints.minOfOrNull { it.station } ?: 0.0
        val length = maxS - minS
        val list2 = mutableListOf<JDFullCurveElementSummary>()
        curves.forEachIndexed { index, curve ->
            if (curve != null) {
                val jd = jds[index]
                val station = parseStationValue(jd.stationRaw) ?: 0.0
                list2.add(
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
        val list3 = listOf(
            "交点数" to "${jdSize - if (curves.last() == null) 1 else 0}个",
            "路线总长" to "%.3fm".format(length),
            "逐桩数量" to "${centerPoints.size}个"
        )
        return JDFullOutput(list, mainPoints, list3, list2)
    }

    private fun turnByDirection(turnDirection: String, startDirection: Double, endDirection: Double): Double {
        // Folds the difference into [0, π] so that crossing ±π takes the short way. For example,
        // 350° to 10° gives 20°, not 340°.
        var abs = abs(endDirection - startDirection)
        if (abs > PI) {
            abs = 2.0 * PI - abs
        }
        return when {
            // Left turns are positive and right turns negative. Any other label falls back to
            // calcTurn, which decides from the two directions.
            turnDirection.contains("左偏") -> abs
            turnDirection.contains("右偏") -> -abs
            else -> calcTurn(startDirection, endDirection)
        }
    }

}
