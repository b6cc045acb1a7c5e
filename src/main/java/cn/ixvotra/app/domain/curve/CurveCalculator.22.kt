package cn.ixvotra.app.domain.curve

/**
 * Curve calculations, including the input holder for S-curve calculations:
 * the intersection point, radius, spiral, offset, stake and station values
 * that a caller supplies, each with a default.
 */
object CurveCalculator {

    // ==================== S型曲线 ====================

    data class SCurveInput(
        val jdStation: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val jaDeg: Double = 0.0,
        val jbDeg: Double = 0.0,
        val radiusA: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val radiusB: Double = 0.0,
        val azimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val interval: Double = 10.0,
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0,
    )

}
