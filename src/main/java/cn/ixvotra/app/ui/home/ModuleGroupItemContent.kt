/*
 * Renders the module group at a grid index as a card whose click passes that group to the supplied
 * callback.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.model.ModuleGroup

class ModuleGroupItemContent(
    private val items: List<ModuleGroup>,
    private val onOpenModuleGroup: (ModuleGroup) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val group = items[index]
        ModuleGroupCard(
            group,
            { onOpenModuleGroup(group) }
        )
    }
}
