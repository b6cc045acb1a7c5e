package cn.ixvotra.app.domain.curve

class CurveCalculator {

    /**
     * Radius and station are stored for both ends, but position and azimuth only for the start.
     */
    private data class NamedCurveSegment(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
        val startX: Double,
        val startY: Double,
        val startAzimuth: Double,
        val startName: String,
        val endName: String
    )

    /**
     * All fields are kept as text with empty defaults, so a blank row can be created without
     * arguments.
     */
    data class RampRowInput(
        val rampName: String = "",
        val segId: String = "",
        val endStation: String = "",
        val startX: String = "",
        val startY: String = "",
        val azimuth: String = "",
        val radius: String = "",
        val direction: String = "\u53f3\u504f"
    )

    /**
     * Every field has a default, so a result with no points, summary or error needs no arguments.
     */
    data class RampOutput(
        val points: List<LinePoint> = emptyList(),
        val summary: List<Pair<String, String>> = emptyList(),
        val errorMessage: String? = null
    )

    enum class PointType { Center, LeftEdge, RightEdge }

    private data class PairCurveElements(
        val t1: Double,
        val t2: Double,
        val ly: Double,
        val p: Double,
        val b0: Double,
        val q: Double
    )

}
