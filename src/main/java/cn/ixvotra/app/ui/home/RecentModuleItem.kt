/*
 * Index-based lazy list item for recent modules: it destructures the group and submodule pair at
 * that index and draws a SubModuleRow that forwards the open callback.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

internal class RecentModuleItem(
    private val recentModules: List<Pair<ModuleGroup, SubModule>>,
    private val onOpenSubModule: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (group, sub) = recentModules[index]
        SubModuleRow(group, sub, onOpenSubModule)
    }
}
