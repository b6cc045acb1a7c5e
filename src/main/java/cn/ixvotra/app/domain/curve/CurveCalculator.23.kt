package cn.ixvotra.app.domain.curve

class CurveCalculator {
    /**
     * Every field has a default, so a failed calculation can return only errorMessage with empty
     * points and zeroed values. A zero alone does not tell a failure from a real result, so check
     * errorMessage first.
     */
    data class SCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,
        val radiusB: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentB: Double = 0.0,
        val circularLengthA: Double = 0.0,
        val circularLengthB: Double = 0.0,
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val czStation: Double = 0.0,
        val hcStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null,
    )

    /** 线段参数 */
    private data class SegmentParam(
        val startRadius: Double,
        val startStation: Double,
        val endRadius: Double,
        val endStation: Double,
        val length: Double,
    )
}
