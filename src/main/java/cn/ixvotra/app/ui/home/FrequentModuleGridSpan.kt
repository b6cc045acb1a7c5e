/*
 * Adapts a span lambda that has a LazyGridItemSpanScope receiver into the index-based span
 * function a lazy grid calls.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

internal class FrequentModuleGridSpan(
    private val items: List<Pair<ModuleGroup, SubModule>>,
    private val itemSpan: LazyGridItemSpanScope.(Pair<ModuleGroup, SubModule>) -> GridItemSpan,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed back as the receiver, so the lambda can read grid values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.itemSpan(items[index])
}
