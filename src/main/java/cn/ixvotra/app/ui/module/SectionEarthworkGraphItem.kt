/*
 * Holds an integer index with station, design elevation, cut and fill areas as strings.
 */
package cn.ixvotra.app.ui.module

internal data class SectionEarthworkGraphItem(
    val index: Int,
    val stationLabel: String,
    val designElevation: String,
    val cutArea: String,
    val fillArea: String
)
