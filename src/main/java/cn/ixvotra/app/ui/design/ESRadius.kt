package cn.ixvotra.app.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ESRadius {
    val Card: Dp = 8.dp
    val Panel: Dp = 8.dp
    val Field: Dp = 8.dp
    val IconBox: Dp = 8.dp
    /**
     * 999.dp exceeds any pill's half-height, so its ends render fully rounded.
     */
    val Pill: Dp = 999.dp
}
