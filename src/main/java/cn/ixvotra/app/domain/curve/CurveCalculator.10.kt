package cn.ixvotra.app.domain.curve

import kotlin.math.PI
import kotlin.math.abs

class CurveCalculator {
    private fun jdFullPointName(station: Double, elemIndex: Int, elements: List<JdChainElement>, counter: Int): String {
        val elem = elements[elemIndex]
        // At either end of the chain the missing neighbour reads as an empty type, which matches
        // no spiral case.
        val prevType = if (elemIndex > 0) elements[elemIndex - 1].type else ""
        val nextType = if (elemIndex < elements.lastIndex) elements[elemIndex + 1].type else ""
        val baseName = when {
            // Matches are within 0.01 of the element's start, then end, then circle midpoint, in
            // that order, so a zero-length element takes its start name.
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
            // Stations that match no feature point get a three-digit sequence name from the
            // counter, e.g. counter 4 gives "005".
            String.format("%03d", counter + 1)
        }
    }

    /**
     * 计算从方位角1到方位角2的转角，返回 (-π, π] 范围内的值。
     */
    private fun calcTurn(az1: Double, az2: Double): Double {
        var turn = az2 - az1
        while (turn > PI) turn -= 2.0 * PI
        // The loops keep the turn the short way round: az1 350° and az2 10° give +20°, not -340°.
        while (turn <= -PI) turn += 2.0 * PI
        return turn
    }

    private fun normalizeRadians(value: Double): Double {
        var normalized = value % (2.0 * PI)
        // Kotlin's % keeps the dividend's sign, so negative remainders are shifted into [0, 2π).
        if (normalized < 0.0) normalized += 2.0 * PI
        return normalized
    }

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
}
