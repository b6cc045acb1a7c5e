package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

object CurveCalculator {
    enum class PointType {
        Center,
        LeftEdge,
        RightEdge
    }

    /**
     * Adds a plain "circle" element when info.isSimpleCircle holds, otherwise spiral_in, circle
     * and spiral_out in that order, each starting where the previous one ends. Example: svdk 1000,
     * ls1 60, ly 100, ls2 60 gives 1000–1060, 1060–1160 and 1160–1220.
     */
    private fun addCurve(
        elements: MutableList<JdChainElement>,
        info: JdCurveInfo,
        jdName: String,
        svdk: Double
    ) {
        if (info.isSimpleCircle) {
            // The circle centre lies one radius off the entry tangent, on the side that dirSign
            // selects.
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
            val (zhhyX, zhhyY) = spiralCoordsNumerical(info.ls1, info.radius, info.ls1)
            // Rotates the spiral's local end point by azIn into world coordinates. dirSign mirrors
            // the local y so one routine serves both turn directions.
            val zhhyX2 = info.zhX + zhhyX * cos(info.azIn) -
                info.dirSign * zhhyY * sin(info.azIn)
            val zhhyY2 = info.zhY + zhhyX * sin(info.azIn) +
                info.dirSign * zhhyY * cos(info.azIn)
            // The tangent at the spiral end has turned by the spiral angle ls1 / (2R), so ls1 60
            // and R 500 turn it by 0.06 rad.
            val zhhyAngle = normalizeRadians(
                info.azIn + info.dirSign * info.ls1 / (2.0 * info.radius)
            )
            val centerAngle = zhhyAngle + info.dirSign * PI / 2.0
            val curveX = zhhyX2 + info.radius * cos(centerAngle)
            val curveY = zhhyY2 + info.radius * sin(centerAngle)

            var currentSvdk = svdk

            // ls1 缓和曲线 (spiral_in)
            if (info.ls1 > 1e-6) {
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
            // Stationing advances even when a near-zero part is skipped, so later elements keep
            // continuous stations.
            currentSvdk += info.ls1

            // ly 圆曲线 (circle)
            if (info.ly > 1e-6) {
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
                // spiral_out starts from the evaluated end state of the last element, so it joins
                // the circle's actual end. With no element yet it falls back to the HY point.
                val lastEl = elements.lastOrNull()
                val hyState = lastEl?.let { calcJdStationCoords(it.es, it) }
                val hyX = hyState?.x ?: zhhyX2
                val hyY = hyState?.y ?: zhhyY2
                val hyAz = hyState?.azimuth ?: zhhyAngle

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

    private fun jdFullMainPoints(elements: List<JdChainElement>): List<LinePoint> {
        val points = mutableListOf<LinePoint>()
        // Elements are grouped per JD name. groupBy keeps first-appearance order, so points come
        // out curve by curve.
        val groups = elements
            .filter { it.type != "line" && it.jdName.isNotBlank() }
            .groupBy { it.jdName }

        groups.values.forEach { jdEls ->
            val sorted = jdEls.sortedBy { it.ss }
            val sp1 = sorted.firstOrNull { it.type == "spiral_in" }
            val cir = sorted.firstOrNull { it.type == "circle" }
            val sp2 = sorted.lastOrNull { it.type == "spiral_out" }

            // A curve with an entry spiral is labelled ZH/HY. One without is labelled ZY at the
            // circle start.
            if (sp1 != null) {
                addPoint(points, sp1, "ZH", sp1.ss)
                addPoint(points, sp1, "HY", sp1.es)
            } else if (cir != null) {
                addPoint(points, cir, "ZY", cir.ss)
            }

            if (cir != null) {
                addPoint(points, cir, "QZ", cir.ss + (cir.es - cir.ss) / 2.0)
            }

            if (sp2 != null) {
                addPoint(points, sp2, "YH", sp2.ss)
                addPoint(points, sp2, "HZ", sp2.es)
            } else if (cir != null) {
                addPoint(points, cir, "YZ", cir.es)
            }
        }

        // Drops repeats of the same label at the same station to 3 decimals; the first one is
        // kept.
        val seen = HashSet<String>()
        return points.filter {
            val key = "${it.name}:${"%.3f".format(it.station)}"
            seen.add(key)
        }
    }

    private fun addPoint(
        points: MutableList<LinePoint>,
        element: JdChainElement,
        label: String,
        station: Double
    ) {
        if (element.jdName.isBlank()) return
        // Clamping keeps the station within the element before it is evaluated.
        val clampedStation = station.coerceIn(element.ss, element.es)
        val state = calcJdStationCoords(clampedStation, element)
        points += LinePoint(
            clampedStation,
            state.y,
            state.x,
            state.azimuth,
            PointType.Center,
            "${element.jdName}-$label"
        )
    }

    /**
     * Returns radians, and 0.0 for empty or unparseable input. It accepts "d°m′s″", packed
     * "d.mmss" and packed integer "dmmss".
     */
    fun parseDms(value: String): Double {
        val raw = value.trim()
        if (raw.isEmpty()) return 0.0
        val degrees = if (raw.contains("°")) {
            val cleaned = raw.replace("′", "'").replace("’", "'").replace("″", "\"")
            val d = cleaned.substringBefore("°").toDoubleOrNull() ?: return 0.0
            val min = cleaned.substringAfter("°", "").substringBefore("'", "0").toDoubleOrNull() ?: 0.0
            val sec = cleaned.substringAfter("°", "").substringAfter("'", "0").substringBefore("\"").toDoubleOrNull() ?: 0.0
            val sign = if (d < 0) -1.0 else 1.0
            sign * (kotlin.math.abs(d) + min / 60.0 + sec / 3600.0)
        } else {
            when {
                raw.contains(".") -> {
                    val d = raw.substringBefore(".").toDoubleOrNull() ?: return 0.0
                    // The fraction is padded or cut to four digits as mmss, so "12.3" reads as
                    // 12°30′00″ and "12.301599" as 12°30′15″.
                    val frac = (raw.substringAfter(".") + "0000").take(4)
                    val min = frac.take(2).toDoubleOrNull() ?: 0.0
                    val sec = frac.takeLast(2).toDoubleOrNull() ?: 0.0
                    val sign = if (d < 0) -1.0 else 1.0
                    sign * (kotlin.math.abs(d) + min / 60.0 + sec / 3600.0)
                }
                else -> {
                    val d = raw.toDoubleOrNull() ?: return 0.0
                    // Three characters or fewer are read as plain degrees, so "-45" is −45°.
                    // Longer integers read as dddmmss: 1203015 is 120°30′15″.
                    if (raw.length <= 3) return d * PI / 180.0
                    val sign = if (d < 0) -1.0 else 1.0
                    val absolute = kotlin.math.abs(d)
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
     * "K12+345.6" gives 12345.6, and a plain number is read as metres. Returns null for empty or
     * unparseable text.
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
     * Reads dd.mmss degrees into radians: 123.4530 is 123°45′30″. The angle is reduced modulo 360
     * and keeps its sign.
     */
    fun dhhd(value: Double): Double {
        if (value == 0.0) return 0.0
        val sign = if (value >= 0) 1.0 else -1.0
        val absolute = kotlin.math.abs(value)
        // The 1e-9 nudge keeps truncation from dropping a unit, for example 30.3 becoming 29
        // minutes.
        val normalized = absolute - (absolute / 360.0).toInt() * 360.0 + 1e-9
        val degree = normalized.toInt().toDouble()
        val minutes = (normalized - degree) * 100.0
        val minute = minutes.toInt().toDouble()
        val second = (minutes - minute) * 100.0
        return sign * (degree + minute / 60.0 + second / 3600.0) * PI / 180.0
    }

    fun radToDms(rad: Double): String {
        val degrees = rad * 180.0 / PI
        val sign = if (degrees < 0) "-" else ""
        val absolute = kotlin.math.abs(degrees)
        var degree = floor(absolute).toInt()
        var minute = floor((absolute - degree) * 60.0).toInt()
        var second = ((absolute - degree) * 60.0 - minute) * 60.0
        // Seconds are rounded to 0.1 first, so 59.96 becomes 60.0 and carries into the minutes,
        // then into the degrees.
        second = "%.1f".format(second).toDouble()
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
     * 12345.678 formats as "K12+345.678"; a negative station gets a leading "-".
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
        // a is R·L, the clothoid's A², so the second terms reduce to L³/(40R²) and L²/(6R).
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
        // "整桩号" rounds the first station up to a multiple of the interval: start 1003.2 and
        // interval 20 give 1020. The interval must be positive or the loop never ends.
        var current = if (incrementMode == "整桩号") ceil(start / interval) * interval else start

        // "按起点桩号" keeps the start itself. Otherwise "整桩距" begins one interval past the start.
        if (startMode == "按起点桩号") {
            if (!result.has(start)) result.add(start)
        } else {
            if (incrementMode == "整桩距") current = start + interval
        }

        // Steps past a regular station that coincides with the start already added.
        if (result.has(current)) current += interval
        while (current <= end - 0.001) {
            if (!result.has(current)) result.add(current)
            current += interval
        }
        // The end station is always present. Stations count as equal within 0.001.
        if (!result.has(end)) result.add(end)
        // Extra stakes are added only within start..end ±0.001 when filtering is on, and never as
        // duplicates.
        addStakes.forEach { stake ->
            if ((!filterAddStakes || (stake >= start - 0.001 && stake <= end + 0.001)) && !result.has(stake)) {
                result.add(stake)
            }
        }
        return result.sorted()
    }

    private fun List<Double>.has(value: Double): Boolean = any { kotlin.math.abs(it - value) < 0.001 }

    private fun qxyS(
        jd: Double,
        radius: Double,
        spiralLength: Double,
        pj: Double
    ): CurveElements {
        val (x0, y0) = qxySpiralCoords(spiralLength, radius)
        // beta is the spiral angle; p is the circle's shift and q the tangent extension.
        val beta = spiralLength / (2.0 * radius)
        val p = y0 - radius * (1.0 - cos(beta))
        val q = x0 - radius * sin(beta)
        // The tangent length is (R + p)·tan(α/2) + q. With both spirals the total length is the
        // circle part plus 2·Ls.
        val ts = (radius + p) * tan(pj / 2.0) + q
        val circleLength = 2.0 * (pj / 2.0 - beta) * radius
        val totalLength = circleLength + spiralLength * 2.0
        // es is twice the tangent length minus the curve length.
        val es = ts * 2.0 - totalLength
        val eb = (radius + p) / cos(pj / 2.0) - radius
        // Main stations count from the JD station: ZH = JD − T, and HZ = ZH + total length.
        val zh = jd - ts
        val hy = zh + spiralLength
        val qz = zh + totalLength / 2.0
        val hz = zh + totalLength
        val yh = hz - spiralLength
        return CurveElements(ts, totalLength, eb, es, p, q, beta, circleLength, zh, hy, qz, yh, hz, x0, y0)
    }

    private fun qxySF(
        radiusInput: Double,
        spiralLength: Double,
        pj: Double
    ): PairCurveElements {
        val y0 = if (spiralLength > 0.0) qxySpiralCoords(spiralLength, radiusInput).second else 0.0
        // A radius of zero or less is replaced by 1e-12 so the divisions stay finite.
        val accurateRadius = if (radiusInput <= 0.0) 1e-12 else radiusInput
        val beta = spiralLength / accurateRadius / 2.0
        val y0Angle = y0 - (1.0 - cos(beta)) * accurateRadius
        var sinPj = sin(pj)
        // A near-zero sin(pj) is set to +1e-14, which also drops its sign, so a straight
        // deflection does not divide by zero.
        if (abs(sinPj) < 1e-14) sinPj = 1e-14
        val cosPj = cos(pj)
        val p = spiralLength / 2.0 - spiralLength.pow(3) / (240.0 * accurateRadius * accurateRadius)
        val denomR = (accurateRadius + y0Angle)
        val ts = p + (accurateRadius - denomR * cosPj) / sinPj
        val tf = (denomR - accurateRadius * cosPj) / sinPj
        val circleLength = (pj - beta) * accurateRadius
        return PairCurveElements(ts, tf, circleLength, y0Angle, beta, 0.0)
    }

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
        val ts = radiusWithOffset * tan(pj / 2.0) + xRatio - dp / sinPj
        val circleLength = accurateRadius * pj - spiralLength / 2.0
        val es = radiusWithOffset * tan(pj / 2.0)
        return PairCurveElements(ts, es, circleLength, y0Angle, beta, xRatio)
    }
}
