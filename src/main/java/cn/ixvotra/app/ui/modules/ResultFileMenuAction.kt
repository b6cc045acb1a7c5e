/*
 * Holds one menu entry for a result file; destructive defaults to false unless the caller sets it.
 */
package cn.ixvotra.app.ui.modules

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ResultFileMenuAction(
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
