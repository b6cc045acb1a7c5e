/*
 * Renders the module search match at the given index as a submodule row. It unpacks the pair into
 * its group and submodule and passes the open callback through unchanged.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

@Composable
fun LazyItemScope.ModuleResultItem(
    moduleMatches: List<Pair<ModuleGroup, SubModule>>,
    onOpenModule: (String) -> Unit,
    index: Int,
) {
    val (group, subModule) = moduleMatches[index]
    SubModuleRow(
        group = group,
        module = subModule,
        onOpenModule = onOpenModule,
    )
}
