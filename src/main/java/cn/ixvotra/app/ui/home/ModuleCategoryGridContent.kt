/*
 * Places the category grid as one lazy-list item, always fed the catalog's full group list.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.ixvotra.app.data.model.ModuleCatalog

@Composable
fun LazyItemScope.ModuleCategoryGridContent(onOpenModuleGroup: (String) -> Unit) {
    ModuleCategoryGrid(
        groups = ModuleCatalog.groups,
        onOpenModuleGroup = onOpenModuleGroup,
    )
}
