/*
 * Holds one menu entry's label, icon and click callback, enabled and non-destructive by default.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.ui.graphics.vector.ImageVector

internal data class FileMenuAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onClick: () -> Unit
)
