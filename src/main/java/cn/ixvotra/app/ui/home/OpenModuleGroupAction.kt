/*
 * A callable that holds one group, so a tap handler can report that group's key to the callback.
 */
package cn.ixvotra.app.ui.home

import cn.ixvotra.app.data.model.ModuleGroup

internal class OpenModuleGroupAction(
    private val onOpenModuleGroup: (String) -> Unit,
    private val group: ModuleGroup,
) : () -> Unit {
    override fun invoke() {
        onOpenModuleGroup(group.key)
    }
}
