package cn.ixvotra.app.domain.curve

class CurveCalculator {

    /**
     * Every value is held as a String, so any arithmetic on these fields needs parsing back to
     * numbers first.
     */
    data class JDFullCurveElementSummary(
        val jdName: String,
        val station: String,
        val radius: String,
        val turn: String,
        val t1: String,
        val t2: String,
        val curveLen: String,
        val extDist: String,
        val lyLen: String
    )

    /**
     * Every field defaults to zero or empty, so an instance with only errorMessage set still reads
     * as valid geometry; check errorMessage before using the numbers.
     */
    data class EggCurveOutput(
        val points: List<LinePoint> = emptyList(),
        val pja: Double = 0.0,
        val pjb: Double = 0.0,
        val radiusA: Double = 0.0,
        val radiusB: Double = 0.0,
        val spiralLengthA: Double = 0.0,
        val spiralLengthB: Double = 0.0,
        val compoundSpiralLength: Double = 0.0,
        val tangentA: Double = 0.0,
        val tangentB: Double = 0.0,
        val circularLengthA: Double = 0.0,
        val circularLengthB: Double = 0.0,
        val baselineAB: Double = 0.0,
        val curveLength: Double = 0.0,
        val zhStation: Double = 0.0,
        val hyStation: Double = 0.0,
        val yh1Station: Double = 0.0,
        val qzStation: Double = 0.0,
        val yh2Station: Double = 0.0,
        val hzStation: Double = 0.0,
        val jdbX: Double = 0.0,
        val jdbY: Double = 0.0,
        val errorMessage: String? = null
    )
}
