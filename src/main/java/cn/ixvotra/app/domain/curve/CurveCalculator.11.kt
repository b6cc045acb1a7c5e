package cn.ixvotra.app.domain.curve

/**
 * A singleton for combination-line data types. An empty ComboInput() has no elements and a 5.0
 * interval.
 */
object CurveCalculator {

    /** 单个组合元素输入 */
    data class ComboElementInput(
        val station: Double = 0.0,
        val radius: Double = 0.0,
        val direction: Int = 1,
        val number: String = ""
    )

    /** 组合线计算输入 */
    data class ComboInput(
        val elements: List<ComboElementInput> = emptyList(),
        val startX: Double = 0.0,
        val startY: Double = 0.0,
        val startAzimuthDeg: Double = 0.0,
        val interval: Double = 5.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStake: String = "",
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startStakeMode: String = "按起点桩号",
        val chainBreak: String = "",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    /**
     * Every field has a default, so ComboOutput() is an empty result: no points, no summary and a
     * null error message.
     */
    data class ComboOutput(
        val points: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val errorMessage: String? = null
    )

}
