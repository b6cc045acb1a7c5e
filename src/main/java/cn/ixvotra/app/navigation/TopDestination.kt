package cn.ixvotra.app.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; data class equality compares route, label and icon together.
 */
private data class TopDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
