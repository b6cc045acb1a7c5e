/*
 * Passes the frequently used group and submodule pairs, and the open callback, unchanged to the
 * frequent-module grid as a single lazy-list item.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

@Composable
fun LazyItemScope.FrequentModulesContent(
    frequentModules: List<Pair<ModuleGroup, SubModule>>,
    onOpenModule: (String) -> Unit,
) {
    FrequentModuleGrid(
        modules = frequentModules,
        onOpenModule = onOpenModule,
    )
}
