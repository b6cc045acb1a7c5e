package cn.ixvotra.app.domain.curve

/**
 * Holds the three-point input type. Every field has a default, so a bare ThreePointInput() builds
 * with zero radius, zero spiral length, no added stakes and a 5.0 interval.
 */
class CurveCalculator {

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

}
