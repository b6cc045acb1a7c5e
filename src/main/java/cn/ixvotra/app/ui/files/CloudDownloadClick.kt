/*
 * Click handler for downloading a cloud file. If the repository already has a local file with the
 * same name, it stores the item in pendingCloudDownload and sets a prompt instead of downloading.
 * Otherwise it starts a CloudDownloadTask through runCloudTask, with a label naming the file.
 */
package cn.ixvotra.app.ui.files

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.ProjectRepository

/** 下载云端文件；本地已有同名文件时先请求确认覆盖 */
internal class CloudDownloadClick(
    private val repository: ProjectRepository,
    private val item: CloudFile,
    private val pendingCloudDownload: MutableState<CloudFile?>,
    private val status: MutableState<String>,
    private val authService: AuthService,
    private val cloudService: CloudFileService,
    private val loading: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val refreshToken: MutableIntState,
    private val cloudFiles: MutableState<List<CloudFile>>,
) : () -> Unit {
    override fun invoke() {
        // This early return never downloads anything; the overwrite decision is left to whatever
        // reads pendingCloudDownload.
        if (repository.hasLocalFileName(item.filename)) {
            pendingCloudDownload.value = item
            status.value = "本地已存在 ${item.filename}，请确认是否覆盖"
            return
        }
        // runCloudTask gets the shared status, loading, refreshToken and cloudFiles holders
        // together with the task, so the task itself only has to return its message.
        runCloudTask(
            authService,
            status,
            loading,
            mainHandler,
            refreshToken,
            cloudService,
            cloudFiles,
            "下载 ${item.filename}",
            action = CloudDownloadTask(authService, cloudService, item, repository),
        )
    }
}
