/*
 * Bundles the workspace toolbar's state, seven enable flags with seven click callbacks plus the
 * tab list, enabled tab set and tab selection callback, and replays it through
 * ModuleHostCallbacks.composeModuleWorkspaceToolbar whenever it is invoked with a composer and
 * change mask.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Enable flags and callbacks are forwarded by position in matching order (check, example, share,
 * pdf, dxf, add row, remove row), so a new action must go at the same index in both runs; changed,
 * changed1, changed2 and default pass on unchanged.
 */
class ModuleWorkspaceToolbarContent(
    @JvmField val checkEnabled: Boolean,
    @JvmField val exampleEnabled: Boolean,
    @JvmField val shareEnabled: Boolean,
    @JvmField val pdfEnabled: Boolean,
    @JvmField val dxfEnabled: Boolean,
    @JvmField val addRowEnabled: Boolean,
    @JvmField val removeRowEnabled: Boolean,
    @JvmField val onCheck: Function0<*>?,
    @JvmField val onExample: Function0<*>?,
    @JvmField val onShare: Function0<*>?,
    @JvmField val onExportPdf: Function0<*>?,
    @JvmField val onExportDxf: Function0<*>?,
    @JvmField val onAddRow: Function0<*>?,
    @JvmField val onRemoveRow: Function0<*>?,
    @JvmField val modifier: Modifier?,
    @JvmField val busy: Boolean,
    @JvmField val onInputTab: Boolean,
    @JvmField val hasRows: Boolean,
    @JvmField val compact: Boolean,
    @JvmField val tabs: List<*>?,
    @JvmField val enabledTabs: Set<*>?,
    @JvmField val onTabSelected: Function1<*, *>?,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // The casts throw when composer is not a Composer or null, or when changedAll is null.
        return ModuleHostCallbacks.composeModuleWorkspaceToolbar(checkEnabled, exampleEnabled, shareEnabled, pdfEnabled, dxfEnabled, addRowEnabled, removeRowEnabled, onCheck, onExample, onShare, onExportPdf, onExportDxf, onAddRow, onRemoveRow, modifier, busy, onInputTab, hasRows, compact, tabs, enabledTabs, onTabSelected, changed, changed1, changed2, default, composer as Composer?, changedAll as Int)
    }
}
