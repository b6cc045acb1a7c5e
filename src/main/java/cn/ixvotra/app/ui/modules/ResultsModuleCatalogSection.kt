/*
 * Renders one module group as a lazy-list row through ModuleSection and passes onOpenModule
 * unchanged, so the caller handles the selection.
 */
package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.model.ModuleGroup

internal class ResultsModuleCatalogSection(
    private val group: ModuleGroup,
    private val onOpenModule: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        ModuleSection(
            group,
            onOpenModule,
        )
    }
}
