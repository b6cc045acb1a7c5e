/*
 * Renders one row of the local file list for a given index. It looks up the LocalFileItem, reads a
 * project summary for project-category files, and matches the file against the current cloud list
 * to get a sync state. It then builds remembered click handlers that write into the shared
 * MutableState holders passed in (status, loading, preview, rename and delete targets) and hands
 * everything to LocalFileCard. Because the row reads refreshToken, cloudFiles and loading during
 * composition, a change to any of them recomposes it.
 */
package cn.ixvotra.app.ui.files

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.cloud.CloudSyncMatcher
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.project.ProjectPayloadSummary
import java.time.format.DateTimeFormatter

/** 本地文件列表项 */
internal class LocalFileItemContent(
    private val localFiles: List<LocalFileItem>,
    private val isoFormatter: DateTimeFormatter,
    private val onOpenProject: (LocalFileItem, ProjectPayloadSummary?) -> Unit,
    private val onOpenPointCloud: (LocalFileItem) -> Unit,
    private val authService: AuthService,
    private val mainHandler: Handler,
    private val repository: ProjectRepository,
    private val context: Context,
    private val refreshToken: MutableIntState,
    private val cloudFiles: MutableState<List<CloudFile>>,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val cloudService: CloudFileService,
    private val previewTitle: MutableState<String>,
    private val previewText: MutableState<String>,
    private val renamingLocal: MutableState<LocalFileItem?>,
    private val localRenameText: MutableState<String>,
    private val deletingLocal: MutableState<LocalFileItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // An index outside localFiles throws IndexOutOfBoundsException.
            val item = localFiles[index]
            val itemId = item.id
            // Reading refreshToken here ties the row to it. Incrementing it changes the key of
            // localSummary, so the summary is read again.
            val token = refreshToken.intValue
            // Only items whose category is "项目" get a summary; any other category yields null, and
            // that null flows into the module key, open and preview handlers.
            val localSummary = remember(itemId, token) {
                if (item.category == "项目") {
                    repository.readProjectSummary(item.file)
                } else {
                    null
                }
            }
            val sizeBytes = item.sizeBytes
            val currentCloudFiles = cloudFiles.value
            // The sync state is recomputed only when the item id, its size or the cloud list value
            // changes, for example after a local edit changes sizeBytes.
            val cloudState = remember(itemId, sizeBytes, currentCloudFiles) {
                CloudSyncMatcher.stateFor(item, cloudFiles.value)
            }
            val currentProjectModule = resolvedProjectModuleKey(localSummary, item)
            val isLoading = loading.value
            val onOpen = remember(localSummary, item, onOpenProject) {
                OpenProjectClick(localSummary, item, onOpenProject, status)
            }
            val onPointCloud = remember(item, onOpenPointCloud) {
                OpenPointCloudClick(onOpenPointCloud, item)
            }
            // Keyed on cloudState, so a new sync state yields a handler built with it. The
            // MutableState holders are passed in but are not keys.
            val onSync = remember(cloudState, item, authService, mainHandler, repository) {
                CloudSyncClick(cloudState, item, status, authService, cloudService, repository, loading, mainHandler, refreshToken, cloudFiles)
            }
            val onPreview = remember(item, scope, localSummary, repository) {
                PreviewClick(item, scope, previewTitle, localSummary, repository, previewText)
            }
            val onOpenFile = remember(scope, context, item) {
                OpenLocalItemClick(scope, context, item, status)
            }
            val onRename = remember(item) {
                RenameLocalClick(item, renamingLocal, localRenameText)
            }
            val onDelete = remember(item) {
                DeleteLocalClick(item, deletingLocal)
            }
            // Sharing uses no shared state, so this lambda is keyed only on context and item.
            val onShare = remember(context, item) {
                { shareLocalFile(context, item.file) }
            }
            LocalFileCard(
                item = item,
                summary = localSummary,
                moduleId = currentProjectModule,
                state = cloudState,
                formatter = isoFormatter,
                isLoading = isLoading,
                onOpenModule = onOpen,
                onOpenPointCloud = onPointCloud,
                onUpload = onSync,
                onPreview = onPreview,
                onShare = onShare,
                onRename = onRename,
                onOpenLocal = onOpenFile,
                onDelete = onDelete,
            )
    }
}
