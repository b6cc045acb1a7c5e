package cn.ixvotra.app.domain.curve

object CurveCalculator {
    /**
     * Position and azimuth held together in one immutable value.
     */
    private data class CurveState(val x: Double, val y: Double, val azimuth: Double)

    /**
     * Every field has a default, so callers set only what they need; interval defaults to 5.0,
     * other numbers to zero.
     */
    data class EggCurveInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0, val jdY: Double = 0.0,
        val pjaDeg: Double = 0.0, val pjbDeg: Double = 0.0,
        val spiralLengthA: Double = 0.0, val radiusA: Double = 0.0,
        val compoundSpiralLength: Double = 0.0, val radiusB: Double = 0.0,
        val spiralLengthB: Double = 0.0, val dp: Double = 0.0,
        val azimuthDeg: Double = 0.0, val leftOffset: Double = 0.0, val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(), val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 5.0,
        val stationX: Double = 0.0, val stationY: Double = 0.0,
        val backSightX: Double = 0.0, val backSightY: Double = 0.0
    )

}
