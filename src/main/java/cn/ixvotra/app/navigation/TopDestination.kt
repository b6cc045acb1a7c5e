package cn.ixvotra.app.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class equality compares route, label and icon together.
 */
internal data class TopDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
