package cn.ixvotra.app.ui.files

import android.os.Handler
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.ProjectRepository

internal class CloudFileItemContent(
    private val items: List<Any?>,
    private val repository: ProjectRepository,
    private val authService: AuthService,
    private val mainHandler: Handler,
    private val loadingDelegate: MutableState<Boolean>,
    private val pendingCloudDownloadDelegate: MutableState<CloudFile?>,
    private val statusDelegate: MutableState<String>,
    private val cloudService: CloudFileService,
    private val refreshTokenDelegate: MutableIntState,
    private val cloudFilesDelegate: MutableState<List<CloudFile>>,
    private val renamingCloudDelegate: MutableState<CloudFile?>,
    private val cloudRenameTextDelegate: MutableState<String>,
    private val deletingCloudDelegate: MutableState<CloudFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at this index is not a CloudFile.
        val file = items[index] as CloudFile
        // Delegated read, so this item recomposes when the loading state changes.
        val loading by loadingDelegate
        // Only these four inputs are keys; swapping cloudService or a state holder alone keeps the
        // old action.
        val download = remember(repository, file, authService, mainHandler) {
            CloudDownloadClick(
                repository = repository,
                item = file,
                pendingCloudDownload = pendingCloudDownloadDelegate,
                status = statusDelegate,
                authService = authService,
                cloudService = cloudService,
                loading = loadingDelegate,
                mainHandler = mainHandler,
                refreshToken = refreshTokenDelegate,
                cloudFiles = cloudFilesDelegate,
            )
        }
        // Rebuilt only when file changes; the state holders are captured once per file.
        val rename = remember(file) {
            CloudRenameClick(file, renamingCloudDelegate, cloudRenameTextDelegate)
        }
        val delete = remember(file) {
            CloudDeleteClick(file, deletingCloudDelegate)
        }
        CloudFileCard(
            file = file,
            isLoading = loading,
            onDownload = download,
            onRename = rename,
            onDelete = delete,
        )
    }
}
