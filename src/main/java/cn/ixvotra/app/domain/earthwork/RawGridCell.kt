/*
 * Immutable cell record holding gi, gj, its corner list and averageGroundHeight.
 */
package cn.ixvotra.app.domain.earthwork

data class RawGridCell(
    val gi: Int,
    val gj: Int,
    val corners: List<RawGridCorner>,
    val averageGroundHeight: Double
)
