package cn.ixvotra.app.domain.curve

object CurveCalculator {
    enum class PointType { Center, LeftEdge, RightEdge }

    /**
     * Every field has a default, so callers set only what they need; spacing is the only nonzero
     * numeric default, at 10.0.
     */
    data class LineInput(
        val startStation: Double = 0.0,
        val startX: Double = 0.0,
        val startY: Double = 0.0,
        val endX: Double = 0.0,
        val endY: Double = 0.0,
        val spacing: Double = 10.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
        val addStakes: List<Double> = emptyList(),
        val stakeAngle: Double = 0.0,
        val incrementMode: String = "整桩号",
        val startMode: String = "按起点桩号",
        val stationX: Double = 0.0,
        val stationY: Double = 0.0,
        val backSightX: Double = 0.0,
        val backSightY: Double = 0.0,
    )

    /**
     * LineOutput() with no arguments gives an empty point list, zero length and a null
     * errorMessage.
     */
    data class LineOutput(
        val points: List<LinePoint> = emptyList(),
        val lineLength: Double = 0.0,
        val azimuth: Double = 0.0,
        val endStation: Double = 0.0,
        val errorMessage: String? = null,
    )

    /**
     * Station, coordinates, azimuth, type and name must always be given; the lay and ramp fields
     * default to zero and empty.
     */
    data class LinePoint(
        val station: Double,
        val coordX: Double,
        val coordY: Double,
        val azimuth: Double,
        val type: PointType,
        val name: String,
        val layAngle: Double = 0.0,
        val layDistance: Double = 0.0,
        val rampName: String = "",
    )

}
