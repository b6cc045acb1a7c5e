package cn.ixvotra.app.domain.curve

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object CurveCalculator {
    enum class PointType { Center, LeftEdge, RightEdge }

    fun calcRamp(
        rows: List<RampRowInput>,
        leftOffset: Double, rightOffset: Double, interval: Double,
        addStake: String = "", stakeAngle: Double = 0.0,
        stationX: Double = 0.0, stationY: Double = 0.0,
        backSightX: Double = 0.0, backSightY: Double = 0.0
    ): RampOutput {
        // Rows without a ramp name belong to the last named ramp above them
        val groups = LinkedHashMap<String, MutableList<RampRowInput>>()
        var currentName = ""
        for (row in rows) {
            val name = row.rampName.trim()
            if (name.isNotEmpty()) {
                currentName = name
            }
            // Rows before the first named row are dropped.
            if (currentName.isNotEmpty()) {
                groups.getOrPut(currentName) { mutableListOf() }
                    .add(if (name.isNotEmpty()) row else row.copy(rampName = currentName))
            }
        }

        val results = mutableListOf<LinePoint>()
        // Ramps are emitted in sorted name order, not input order.
        for (name in groups.keys.sorted()) {
            val output = calcSingleRamp(
                name, groups[name] ?: emptyList(), leftOffset, rightOffset, addStake, stakeAngle,
                if (interval > 0.0) interval else 20.0, stationX, stationY, backSightX, backSightY
            )
            results.addAll(output.points)
        }
        val summary = listOf(
            "匝道数" to groups.size.toString(),
            "左边距" to String.format("%.1f", leftOffset),
            "右边距" to String.format("%.1f", rightOffset),
            "点间距" to String.format("%.1f", if (interval > 0.0) interval else 20.0)
        )
        return RampOutput(results, summary)
    }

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
        // At least the start row and one segment row are needed; otherwise the result is empty.
        if (segs.size < 2) return RampOutput()
        // The first row holds the start point and azimuth, the following rows the segments
        val startRow = segs.first()
        // Rows whose end station is missing, unparseable or not positive are dropped.
        val segmentRows = segs.drop(1).filter { (it.endStation.toDoubleOrNull() ?: 0.0) > 0.0 }
        if (segmentRows.isEmpty()) return RampOutput()

        val segments = mutableListOf<SegmentParam>()
        segmentRows.forEachIndexed { i, row ->
            val endStation = row.endStation.toDoubleOrNull() ?: 0.0
            // The first segment always starts at station 0, not at a station taken from the start
            // row.
            val startStation = if (i != 0) segmentRows[i - 1].endStation.toDoubleOrNull() ?: 0.0 else 0.0
            val length = abs(endStation - startStation)
            // Segments shorter than 0.001 are skipped.
            if (length >= 0.001) {
                val endRadius = row.radius.toDoubleOrNull() ?: 0.0
                // A segment's start radius is the previous row's radius; the first segment takes
                // the start row's radius.
                val startRadius = (if (i == 0) startRow else segmentRows[i - 1]).radius.toDoubleOrNull() ?: 0.0
                // Right turns get a positive signed length, left turns a negative one
                val sign = if (row.direction.contains("右")) 1.0 else -1.0
                segments.add(SegmentParam(startRadius, startStation, endRadius, endStation, sign * length))
            }
        }
        if (segments.isEmpty()) return RampOutput()

        var state = CurveState(
            startRow.startX.toDoubleOrNull() ?: 0.0,
            startRow.startY.toDoubleOrNull() ?: 0.0,
            dhhd(startRow.azimuth.toDoubleOrNull() ?: 0.0)
        )
        // Start state of every segment
        val segmentStarts = mutableListOf(state)
        segments.forEachIndexed { i, seg ->
            val (startCurve, endCurve) = segmentCurves(seg)
            state = combinSub(seg.startStation, seg.endStation, seg.endStation, state.x, state.y, state.azimuth, startCurve, endCurve)
            // The end state of the last segment is not stored, so segmentStarts lines up index for
            // index with segments.
            if (i < segments.lastIndex) {
                segmentStarts.add(state)
            }
        }

        val pointNames = rampPointNames(segments)
        val fixedStations = (listOf(segments.first().startStation, segments.last().endStation) + pointNames.keys).distinct()
        // Full-width commas are accepted, and entries that fail to parse are ignored.
        val extraStations = addStake.replace("，", ",").split(",")
            .mapNotNull { parseStationValue(it.trim()) }
        val stationsList = generateStationsFull(
            segments.first().startStation, segments.last().endStation, interval,
            fixedStations, extraStations, "整桩号", "按起点桩号"
        )

        val results = mutableListOf<LinePoint>()
        // The stake angle is in degrees; 90 gives π/2.
        val skew = Math.PI * stakeAngle / 180.0
        var autoStakeIdx = 0
        for (sta in stationsList) {
            val containing = segments.withIndex()
                .filter { sta in it.value.startStation - 0.001..it.value.endStation + 0.001 }
            // Stations outside every segment, beyond the 0.001 tolerance, produce no point.
            if (containing.isEmpty()) continue
            // A station on a segment boundary is computed on the following segment
            val (segIdx, seg) = if (containing.size > 1) {
                containing.firstOrNull { sta > it.value.startStation + 0.001 } ?: containing.first()
            } else containing.first()
            val (startCurve, endCurve) = segmentCurves(seg)
            val csub = combinSub(
                seg.startStation, seg.endStation, sta,
                segmentStarts[segIdx].x, segmentStarts[segIdx].y, segmentStarts[segIdx].azimuth,
                startCurve, endCurve
            )
            // Kotlin's % keeps the sign of the dividend, so a negative azimuth is shifted into [0,
            // 2π). For example, -0.5 becomes 2π - 0.5.
            var azimuth = csub.azimuth % (2 * Math.PI)
            if (azimuth < 0.0) azimuth += 2 * Math.PI

            // The counter advances for every station, named or not, so auto labels skip the
            // numbers used by main points.
            autoStakeIdx++
            val stationLabel = pointNames.entries.firstOrNull { abs(sta - it.key) < 0.001 }?.value
                ?: String.format("%03d", autoStakeIdx)
            val label = "$rampName $stationLabel"

            val (centerFieldX, centerFieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, csub.x, csub.y)
            results.add(LinePoint(sta, csub.x, csub.y, azimuth, PointType.Center, label, centerFieldX, centerFieldY, rampName))

            // An offset of zero or less emits no edge point.
            if (leftOffset > 0.0) {
                // Both edges use the same angle and step in opposite directions. For example, with
                // azimuth 0, skew 0 and leftOffset 5, the left point is (x, y - 5) and the right
                // point is (x, y + 5).
                val rangle1 = azimuth + Math.PI / 2 + skew
                val sx1 = csub.x - cos(rangle1) * leftOffset
                val sy1 = csub.y - sin(rangle1) * leftOffset
                val (fieldX, fieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, sx1, sy1)
                results.add(LinePoint(sta, sx1, sy1, azimuth, PointType.LeftEdge, String.format("$label 左%.1f", leftOffset), fieldX, fieldY, rampName))
            }
            if (rightOffset > 0.0) {
                val rangle2 = azimuth + Math.PI / 2 + skew
                val sx2 = csub.x + cos(rangle2) * rightOffset
                val sy2 = csub.y + sin(rangle2) * rightOffset
                val (fieldX, fieldY) = calcFieldStakeout(stationX, stationY, backSightX, backSightY, sx2, sy2)
                results.add(LinePoint(sta, sx2, sy2, azimuth, PointType.RightEdge, String.format("$label 右%.1f", rightOffset), fieldX, fieldY, rampName))
            }
        }
        return RampOutput(results)
    }

    // Names the main points (ZH, HY, YH, HZ) at the segment stations
    private fun rampPointNames(segments: List<SegmentParam>): Map<Double, String> {
        val names = LinkedHashMap<Double, String>()
        // Stations closer than 0.001 count as the same station.
        fun hasStation(station: Double): Boolean = names.keys.any { abs(it - station) < 0.001 }
        fun putIfAbsent(station: Double, name: String) {
            if (!hasStation(station)) {
                names[station] = name
            }
        }
        for (seg in segments) {
            val rStart = abs(seg.startRadius)
            val rEnd = abs(seg.endRadius)
            if (abs(seg.endStation - seg.startStation) < 0.001) {
                if (rStart < 0.001 && rEnd > 0.001) {
                    // HY and YH are assigned directly and override earlier names, while ZH, HZ and
                    // compound-curve names only fill stations not yet named.
                    names[seg.endStation] = "HY"
                } else if (rStart > 0.001 && rEnd < 0.001) {
                    names[seg.endStation] = "YH"
                }
                continue
            }
            if (rStart < 0.001 && rEnd > 0.001) {
                names[seg.endStation] = "HY"
                putIfAbsent(seg.startStation, "ZH")
            } else if (rStart > 0.001 && rEnd < 0.001) {
                names[seg.startStation] = "YH"
                putIfAbsent(seg.endStation, "HZ")
            } else if (rStart > 0.001 && rEnd > 0.001 && abs(rStart - rEnd) > 0.001) {
                putIfAbsent(seg.startStation, "HY")
                putIfAbsent(seg.endStation, "YH")
            }
        }
        return names
    }
}
