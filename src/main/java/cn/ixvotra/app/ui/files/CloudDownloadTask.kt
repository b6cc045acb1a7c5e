/*
 * Downloads one cloud file's bytes by id using the current token and saves them under the cloud
 * filename through the repository. It returns a message with the saved name and formatted size.
 */
package cn.ixvotra.app.ui.files

import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.ProjectRepository

/** 下载云端文件到本地 */
internal class CloudDownloadTask(
    private val authService: AuthService,
    private val cloudService: CloudFileService,
    private val item: CloudFile,
    private val repository: ProjectRepository,
) : () -> String {
    override fun invoke(): String {
        // With no token, error() throws an IllegalStateException carrying the login prompt before
        // any download is attempted.
        val token = authService.currentToken() ?: error("请先登录")
        val bytes = cloudService.downloadFile(item.id, token)
        val saved = repository.saveCloudDownload(item.filename, bytes)
        return "已下载 ${saved.fileName} · ${ProjectRepository.formatFileSize(saved.sizeBytes)}"
    }
}
