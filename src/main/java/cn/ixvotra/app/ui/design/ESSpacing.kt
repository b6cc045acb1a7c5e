package cn.ixvotra.app.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ESSpacing {
    /**
     * Page has the same value as Lg, but changing one leaves the other unchanged.
     */
    val Page: Dp = 16.dp
    val Xs: Dp = 4.dp
    val Sm: Dp = 8.dp
    val Md: Dp = 12.dp
    val Lg: Dp = 16.dp
    val Xl: Dp = 20.dp
}
