package cn.ixvotra.app.domain.curve

object CurveCalculator {

    data class JDFullRowInput(
        val jdName: String = "",
        val station: String = "",
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val radius: Double = 0.0,
        val ls1: Double = 0.0,
        val ls2: Double = 0.0,
        val turnDirection: String = "自动"
    )

    /**
     * Every field has a default, so a caller can pass only the values it sets. jdRows starts empty
     * and interval starts at 20.0.
     */
    data class JDFullInput(
        val jdRows: List<JDFullRowInput> = emptyList(),
        val startAzimuthDeg: Double = 0.0,
        val endAzimuthDeg: Double = 0.0,
        val interval: Double = 20.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStake: String = "",
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startStakeMode: String = "按起点桩号",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0
    )

    /**
     * With the defaults, every list is empty and errorMessage is null, so setting only
     * errorMessage gives a result with no points.
     */
    data class JDFullOutput(
        val points: List<LinePoint> = emptyList(),
        val mainPoints: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val curveElements: List<JDFullCurveElementSummary> = emptyList(),
        val errorMessage: String? = null
    )

}
