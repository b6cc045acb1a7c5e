package cn.ixvotra.app.domain.curve

/**
 * Singleton holding curve-calculation types. Every input field has a default, so callers set only
 * what they need; spacing starts at 10.0 and both mode strings start at fixed labels.
 */
object CurveCalculator {

    // Input values for a comprehensive curve calculation.
    data class ComprehensiveCurveInput(
        val radius: Double = 0.0,
        val deflectionDMS: Double = 0.0,
        val jdStation: Double = 0.0,
        val spiralLength: Double = 0.0,
        val spacing: Double = 10.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val zhAzimuthDeg: Double = 0.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(), // additional stake values
        val stakeAngle: Double = 0.0,              // 附加桩角度
        val incrementMode: String = "整桩号",       // 加桩距增量方式
        val startMode: String = "按起点桩号",        // 起始桩号方式
        val stationX: Double = 0.0,                 // 测站X
        val stationY: Double = 0.0,                 // 测站Y
        val backSightX: Double = 0.0,               // 后视点X
        val backSightY: Double = 0.0                // 后视点Y
    )

}
