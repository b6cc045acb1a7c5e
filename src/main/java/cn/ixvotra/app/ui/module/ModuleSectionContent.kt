package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Values are forwarded in declared order, and headerContent and content share a star-projected Function3 type,
 * so swapping them still compiles.
 */
class ModuleSectionContent(
    @JvmField val title: String?,
    @JvmField val subtitle: String?,
    @JvmField val badge: String?,
    @JvmField val options: List<*>?,
    @JvmField val selected: String?,
    @JvmField val modifier: Modifier?,
    @JvmField val expanded: Boolean,
    @JvmField val onToggle: Function0<*>?,
    @JvmField val showOptions: Boolean,
    @JvmField val headerContent: Function3<*, *, *, *>?,
    @JvmField val content: Function3<*, *, *, *>?,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // changedAll must be a non-null Int, while a null composer is passed through.
        return ModuleHostCallbacks.composeModuleSection(title, subtitle, badge, options, selected, modifier, expanded, onToggle, showOptions, headerContent, content, changed, changed1, default, composer as Composer?, changedAll as Int)
    }
}
