package cn.ixvotra.app.domain.curve

object CurveCalculator {

    /**
     * Every field has a default, so a result built with only errorMessage carries zeros and an
     * empty points list. Zeros alone can't tell failure from a real result, so check errorMessage
     * first.
     */
    data class ComprehensiveCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val tangentLength: Double = 0.0,
        val curveLength: Double = 0.0,
        val externalDistance: Double = 0.0,
        val tangentCurveDifference: Double = 0.0,
        val radius: Double = 0.0,
        val deflectionDMS: Double = 0.0,
        val jdStation: Double = 0.0,
        val spiralLength: Double = 0.0,
        val zhAzimuthDeg: Double = 0.0,
        val jdX: Double = 0.0,
        val jdY: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val qzStation: Double = 0.0,
        val yhStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val errorMessage: String? = null
    )

    /**
     * Private, so only values copied into ComprehensiveCurveOutput reach callers.
     */
    private data class CurveElements(
        val tangentLength: Double,
        val curveLength: Double,
        val externalDistance: Double,
        val tangentDefect: Double,
        val p: Double,
        val q: Double,
        val b0: Double,
        val circularLength: Double,
        val zh: Double,
        val hy: Double,
        val qz: Double,
        val yh: Double,
        val hz: Double,
        val x0: Double,
        val y0: Double
    )

    /**
     * Radius is stored at both ends, so a segment's start and end radius can differ.
     */
    private data class CurveSegment(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
        val startX: Double,
        val startY: Double,
        val startAzimuth: Double
    )
}
