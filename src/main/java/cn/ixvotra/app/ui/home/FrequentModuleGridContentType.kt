/*
 * Adapts a per-item content-type lambda into the index-based form a lazy grid calls, by looking up
 * the pair at that index first.
 */
package cn.ixvotra.app.ui.home

import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

internal class FrequentModuleGridContentType(
    private val items: List<Pair<ModuleGroup, SubModule>>,
    private val itemContentType: (Pair<ModuleGroup, SubModule>) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentType(items[index])
}
