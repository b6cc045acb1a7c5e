/*
 * Pairs a label's text baseline position with the rectangle it occupies.
 */
package cn.ixvotra.app.ui.module

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset

internal data class GraphLabelPlacement(
    val baseline: Offset,
    val bounds: RectF
)
