package cn.ixvotra.app.domain.curve

/**
 * Holds no state. Every VirtualFocusOutput field defaults to zero and errorMessage to null, so
 * zeros alone do not show a real result.
 */
object CurveCalculator {

    // Results of a virtual focus calculation.
    data class VirtualFocusOutput(
        val points: List<LinePoint> = emptyList(),
        val jaRad: Double = 0.0, val jbRad: Double = 0.0,
        val radius: Double = 0.0, val spiralLength: Double = 0.0,
        val baselineAB: Double = 0.0, val tangentA: Double = 0.0, val tangentB: Double = 0.0,
        val curveLength: Double = 0.0, val externalDistance: Double = 0.0, val tangentDefect: Double = 0.0,
        val zhStation: Double = 0.0, val hyStation: Double = 0.0, val qzStation: Double = 0.0,
        val yhStation: Double = 0.0, val hzStation: Double = 0.0,
        val jdbX: Double = 0.0, val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )

}
