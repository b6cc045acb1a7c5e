/*
 * Draws one file search result as a recent-file row. Only items whose category matches the project
 * literal get a summary, and that summary supplies both the module label and the tap target.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog

@Composable
fun LazyItemScope.FileResultItem(
    fileMatches: List<LocalFileItem>,
    repository: ProjectRepository,
    onOpenProject: (String, String) -> Unit,
    index: Int,
) {
    val item = fileMatches[index]
    // This read runs again on every recomposition of this item.
    val summary = if (item.category == "项目") repository.readProjectSummary(item.file) else null
    val moduleName = summary?.subModule?.let { ModuleCatalog.findSubModule(it)?.second?.name }
    // A null summary or a blank submodule leaves the tap a no-op.
    val onOpen = {
        val subModule = summary?.subModule.orEmpty()
        if (subModule.isNotBlank()) {
            onOpenProject(item.fileName, subModule)
        }
    }
    RecentFileRow(item = item, moduleName = moduleName, onClick = onOpen)
}
