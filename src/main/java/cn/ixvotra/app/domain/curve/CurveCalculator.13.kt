package cn.ixvotra.app.domain.curve

/**
 * Every CompoundCurveOutput field defaults to zero, an empty list or null, so an output that sets
 * only errorMessage still has every numeric field filled with zero rather than left missing.
 */
object CurveCalculator {

    // ==================== 输出 ====================

    /** 复曲线输出 */
    data class CompoundCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,      // 前圆半径 RA
        val radiusB: Double = 0.0,      // 后圆半径 RB
        val spiralLengthA: Double = 0.0, // 前缓和曲线线长
        val spiralLengthB: Double = 0.0, // 后缓和曲线线长
        val tangentA: Double = 0.0,      // 前缓圆切线长
        val tangentB: Double = 0.0,      // 后缓圆切线长
        val circularLengthA: Double = 0.0, // 前圆线长
        val circularLengthB: Double = 0.0, // 后圆线长
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        // ---- 桩号与坐标 ----
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val yh1Station: Double = 0.0,
        val yh2Station: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )

}
