/*
 * A labelled row of four doubles: station, elevation, tangent elevation and correction.
 */
package cn.ixvotra.app.ui.module

internal data class VerticalGraphRow(
    val label: String,
    val station: Double,
    val elevation: Double,
    val tangentElevation: Double,
    val correction: Double
)
