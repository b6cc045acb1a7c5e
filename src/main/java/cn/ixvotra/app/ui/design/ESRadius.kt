/*
 * Holds corner radii in dp: 8 for four shapes and 999 for pills.
 */
package cn.ixvotra.app.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ESRadius {
    val card: Dp = 8.dp
    val panel: Dp = 8.dp
    val field: Dp = 8.dp
    val iconBox: Dp = 8.dp
    val pill: Dp = 999.dp
}
