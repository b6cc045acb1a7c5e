/*
 * Renders one lazy-list row: it takes the CloudFile at an index, builds remembered download,
 * rename and delete handlers, and passes them with the loading flag to CloudFileCard. The caller
 * owns every piece of screen state as a MutableState, so the handlers and the card share it with
 * the rest of the screen.
 */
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
    private val items: List<CloudFile>,
    private val repository: ProjectRepository,
    private val authService: AuthService,
    private val mainHandler: Handler,
    private val loadingState: MutableState<Boolean>,
    private val pendingCloudDownloadState: MutableState<CloudFile?>,
    private val statusState: MutableState<String>,
    private val cloudService: CloudFileService,
    private val refreshTokenState: MutableIntState,
    private val cloudFilesState: MutableState<List<CloudFile>>,
    private val renamingCloudState: MutableState<CloudFile?>,
    private val cloudRenameTextState: MutableState<String>,
    private val deletingCloudState: MutableState<CloudFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val file = items[index]
        // Reading loadingState through delegation subscribes this composable to it, so the card
        // recomposes when the flag flips.
        val loading by loadingState
        // Keyed only on repository, file, authService and mainHandler, so swapping cloudService or
        // a state holder alone keeps the old handler.
        val download = remember(repository, file, authService, mainHandler) {
            CloudDownloadClick(
                repository = repository,
                item = file,
                pendingCloudDownload = pendingCloudDownloadState,
                status = statusState,
                authService = authService,
                cloudService = cloudService,
                loading = loadingState,
                mainHandler = mainHandler,
                refreshToken = refreshTokenState,
                cloudFiles = cloudFilesState,
            )
        }
        // Rebuilt only when the file changes; the state holders are not keys.
        val rename = remember(file) {
            CloudRenameClick(file, renamingCloudState, cloudRenameTextState)
        }
        val delete = remember(file) {
            CloudDeleteClick(file, deletingCloudState)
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
