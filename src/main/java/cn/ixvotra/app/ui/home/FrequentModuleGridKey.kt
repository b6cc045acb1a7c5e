/*
 * Turns a per-item key lambda into the index-based key function a lazy grid calls, by looking up
 * the pair at that index first.
 */
package cn.ixvotra.app.ui.home

import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule

internal class FrequentModuleGridKey(
    private val items: List<Pair<ModuleGroup, SubModule>>,
    private val itemKey: (Pair<ModuleGroup, SubModule>) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(items[index])
}
