/*
 * Bundles a menu label and icon with a no-argument click callback.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PointCloudMenuAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
