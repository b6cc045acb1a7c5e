/*
 * Legend entry: label, color, active state and an optional click handler.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.graphics.Color

internal data class GraphLegendItem(
    val label: String,
    val color: Color,
    val active: Boolean = true,
    val onClick: (() -> Unit)? = null
)
