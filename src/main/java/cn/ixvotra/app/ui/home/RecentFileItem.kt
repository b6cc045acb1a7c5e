/*
 * Draws one row of the recent-files list by index. For a file whose category marks it as a
 * project, it reads a project summary through the repository to get the submodule id. It then
 * looks up that id in ModuleCatalog for the display name. Finally it builds a click handler that
 * opens the project with the file name and that id.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog

internal class RecentFileItem(
    private val recentFiles: List<LocalFileItem>,
    private val projectRepository: ProjectRepository,
    private val onOpenProject: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = recentFiles[index]
        // Only project-category files are read; any other file gets a null summary, so it shows no
        // module name and its click does nothing.
        val isProjectFile = file.category == "项目"
        val payloadSummary =
            if (isProjectFile) projectRepository.readProjectSummary(file.file) else null
        val moduleName = payloadSummary?.subModule
            ?.let { id -> ModuleCatalog.findSubModule(id)?.second?.name }
        // Keyed on the summary, the callback and the file, so the click lambda is rebuilt only
        // when one of them changes.
        val openProject = remember(payloadSummary, onOpenProject, file) {
            {
                val subModuleId = payloadSummary?.subModule ?: ""
                // A missing or blank submodule id turns the click into a no-op, so no project is
                // opened without a module.
                if (subModuleId.isNotBlank()) {
                    onOpenProject(file.fileName, subModuleId)
                }
            }
        }
        RecentFileRow(
            item = file,
            moduleName = moduleName,
            onClick = openProject,
        )
    }
}
