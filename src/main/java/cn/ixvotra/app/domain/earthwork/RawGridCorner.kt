/*
 * Immutable record pairing an x, y position with a ground height.
 */
package cn.ixvotra.app.domain.earthwork

data class RawGridCorner(
    val x: Double,
    val y: Double,
    val groundHeight: Double
)
