package cn.ixvotra.app.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ESSpacing {
    /**
     * page has the same value as lg, but changing one leaves the other unchanged.
     */
    val page: Dp = 16.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
}
