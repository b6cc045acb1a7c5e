/*
 * Pairs one ModuleGroup with the LocalFileItem list that belongs to it.
 */
package cn.ixvotra.app.ui.modules

import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.model.ModuleGroup

internal data class ResultGroup(
    val group: ModuleGroup,
    val files: List<LocalFileItem>,
)
