/*
 * Renders one result group as a collapsible lazy-list row and connects each file action to the
 * services and state holders passed in. Which groups are expanded is kept as a set of group names
 * shared across rows, so one row's toggle rewrites that set and leaves other rows' entries alone.
 * Point-cloud files open in a fixed viewer key, JSON files open in a module taken from their
 * project summary, and other files do nothing when opened. Deleting only records the chosen file
 * in deletingFile.
 */
package cn.ixvotra.app.ui.modules

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import java.time.format.DateTimeFormatter

internal class ResultsManagementItem(
    private val resultGroup: ResultGroup,
    private val formatter: DateTimeFormatter,
    private val onOpenProject: (String, String) -> Unit,
    private val repository: ProjectRepository,
    private val context: Context,
    private val authService: AuthService,
    private val mainHandler: Handler,
    private val expandedGroups: MutableState<Set<String>>,
    private val loading: MutableState<Boolean>,
    private val dialogMessage: MutableState<String?>,
    private val statusMessage: MutableState<String>,
    private val progressMessage: MutableState<String>,
    private val cloudService: CloudFileService,
    private val deletingFile: MutableState<LocalFileItem?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Groups are matched by name, so two groups with the same name would expand and collapse
        // together.
        val expanded = resultGroup.group.name in expandedGroups.value
        // Reading loading.value here makes the row recompose whenever loading changes.
        val isLoading = loading.value
        // The lambdas are passed in this order: open, info, share, upload, delete request, expand
        // toggle. Share turns any thrown exception into a failure status and uses the exception's
        // class name when it has no message.
        ResultModuleSection(
            resultGroup,
            expanded,
            formatter,
            isLoading,
            { file ->
                when {
                    // The point-cloud check runs first, so a file that matches both cases opens in
                    // the viewer.
                    file.isPointCloudFile() -> onOpenProject(file.fileName, "point-cloud-viewer")

                    file.file.extension.equals("json", ignoreCase = true) -> {
                        // Open the module named in the project summary, falling back to one inferred from the file name.
                        val summary = repository.readProjectSummary(file.file)
                        // A null summary or a blank subModule leaves an empty key, and ifBlank
                        // then replaces it with the key inferred from the file name.
                        val moduleKey =
                            summary
                                ?.subModule
                                ?.takeIf { it.isNotBlank() }
                                ?.let(ModuleCatalog::normalizeSubModuleKey)
                                .orEmpty()
                                .ifBlank { ModuleCatalog.inferSubModuleKeyFromFileName(file.fileName) }
                        // An unknown key, including one that inference could not resolve, opens
                        // nothing and shows no feedback.
                        if (ModuleCatalog.findSubModule(moduleKey) != null) {
                            onOpenProject(file.fileName, moduleKey)
                        }
                    }
                }
            },
            { showResultFileInfo(context, dialogMessage, it) },
            { file ->
                statusMessage.value =
                    runCatching { shareResultFile(context, file.file) }
                        .fold(
                            onSuccess = { "正在分享 ${file.fileName}" },
                            onFailure = { "分享失败：${it.message ?: it.javaClass.simpleName}" },
                        )
            },
            { uploadResultFile(authService, dialogMessage, loading, statusMessage, progressMessage, mainHandler, cloudService, it) },
            { file -> deletingFile.value = file },
            {
                // A new set is assigned rather than the old one changed, so the state sees the
                // update; for example, toggling B on {A} gives {A, B}, and toggling A on {A} gives
                // an empty set.
                expandedGroups.value =
                    if (resultGroup.group.name in expandedGroups.value) {
                        expandedGroups.value - resultGroup.group.name
                    } else {
                        expandedGroups.value + resultGroup.group.name
                    }
            },
        )
    }
}
