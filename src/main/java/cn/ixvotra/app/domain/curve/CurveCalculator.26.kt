package cn.ixvotra.app.domain.curve

/**
 * Every VerticalOutput field has a default, so a result can carry only errorMessage; its numbers
 * then read 0.0 and points stays empty, which a caller must not mistake for real values.
 */
class CurveCalculator {

    /** 竖曲线输出 */
    data class VerticalOutput(
        val points: List<LinePoint> = emptyList(),
        val radius: Double = 0.0,           // 曲线半径
        val omega: Double = 0.0,            // 坡差 ω
        val tangentLength: Double = 0.0,    // 切线长
        val curveLength: Double = 0.0,      // 曲线长
        val externalDistance: Double = 0.0, // 外矢距 E
        val bvcStation: Double = 0.0,       // BVC 桩号
        val bvcElevation: Double = 0.0,     // BVC 高程
        val evcStation: Double = 0.0,       // EVC 桩号
        val evcElevation: Double = 0.0,     // EVC 高程
        val bpdStation: Double = 0.0,       // BPD 桩号
        val bpdElevation: Double = 0.0,     // BPD 高程
        val grade1Decimal: Double = 0.0,    // 前坡十进制坡度 i1
        val grade2Decimal: Double = 0.0,    // 后坡十进制坡度 i2
        val isConcave: Boolean = false,     // 凹形
        val errorMessage: String? = null
    )

}
