/*
 * Ties a colored, labeled set of sub-modules to one key and name.
 */
package cn.ixvotra.app.data.model

import androidx.compose.ui.graphics.Color

data class ModuleGroup(
    val key: String,
    val name: String,
    val iconLabel: String,
    val color: Color,
    val subModules: List<SubModule>,
)
