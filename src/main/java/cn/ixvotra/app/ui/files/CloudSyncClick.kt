/*
 * Runs as the click action that uploads a local file to the cloud. A file already marked Synced
 * only shows its name and sync label in the status. Any other file goes to runCloudTask, which
 * checks for a login token, runs the upload on a worker thread, puts the returned text or failure
 * into the status, and then reloads the cloud list.
 */
package cn.ixvotra.app.ui.files

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.cloud.CloudSyncState
import cn.ixvotra.app.data.cloud.CloudSyncStatus
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository

/** 上传本地文件到云端；已同步的文件不再上传 */
internal class CloudSyncClick(
    private val state: CloudSyncState,
    private val item: LocalFileItem,
    private val status: MutableState<String>,
    private val authService: AuthService,
    private val cloudService: CloudFileService,
    private val repository: ProjectRepository,
    private val loading: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val refreshToken: MutableIntState,
    private val cloudFiles: MutableState<List<CloudFile>>,
) : () -> Unit {
    override fun invoke() {
        if (state.status == CloudSyncStatus.Synced) {
            // This returns without touching loading or the network.
            status.value = "${item.fileName} ${state.label}"
            return
        }
        // The cloud list is reloaded afterwards, so the card's badge follows the upload.
        runCloudTask(
            authService,
            status,
            loading,
            mainHandler,
            refreshToken,
            cloudService,
            cloudFiles,
            "上传 ${item.fileName}",
            refreshCloud = true,
        ) {
            // runCloudTask already checked the token, but this reads it again on the worker. error
            // throws, and runCloudTask turns that into its failure status.
            val token = authService.currentToken() ?: error("请先登录")
            // The whole file is read into memory. The status then uses the filename and size that
            // the server returned.
            val uploaded = cloudService.uploadFile(item.fileName, item.file.readBytes(), token)
            "已上传 ${uploaded.filename} · ${ProjectRepository.formatFileSize(uploaded.fileSize)}"
        }
    }
}
