/*
 * Index-based lazy grid item content: it takes the group and submodule pair at the given index and
 * draws a FrequentModuleCard, passing the open callback through unchanged.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

internal class FrequentModuleGridItem(
    private val items: List<Pair<ModuleGroup, SubModule>>,
    private val onOpenSubModule: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index past the end of the list throws here, so the item count given to the grid must
        // equal items.size.
        val (group, sub) = items[index]
        FrequentModuleCard(
            group,
            sub,
            onOpenSubModule,
        )
    }
}
