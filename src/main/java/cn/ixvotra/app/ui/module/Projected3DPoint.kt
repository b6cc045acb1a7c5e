/*
 * Pairs a screen-space Offset with a Float depth for a projected point.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.geometry.Offset

internal data class Projected3DPoint(
    val screen: Offset,
    val depth: Float
)
