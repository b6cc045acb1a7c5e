package cn.ixvotra.app.domain.curve

class CurveCalculator {

    /**
     * Every field defaults to zero, an empty list or null, so an instance built with only
     * errorMessage set carries no points or stations.
     */
    data class ThreePointOutput(
        val points: List<LinePoint> = emptyList(),
        val jaRad: Double = 0.0,
        val jbRad: Double = 0.0,
        val jcRad: Double = 0.0,
        val radius: Double = 0.0,
        val spiralLength: Double = 0.0,
        val baselineAB: Double = 0.0,
        val baselineBC: Double = 0.0,
        val ac: Double = 0.0,
        val aj: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentC: Double = 0.0,
        val curveLength: Double = 0.0,
        val circularLength: Double = 0.0,
        val ad: Double = 0.0,
        val dc: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val qzStation: Double = 0.0,
        val yhStation: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val jdcX: Double = 0.0,
        val jdcY: Double = 0.0,
        val errorMessage: String? = null,
    )

    /**
     * Only spacing has a non-zero default (10.0); every other field starts at 0.0 unless the
     * caller sets it.
     */
    data class VerticalInput(
        val radius: Double = 0.0,
        val grade1: Double = 0.0,
        val grade2: Double = 0.0,
        val bpdStation: Double = 0.0,
        val bpdElevation: Double = 0.0,
        val spacing: Double = 10.0,
        val leftOffset: Double = 0.0,
        val rightOffset: Double = 0.0,
    )

}
