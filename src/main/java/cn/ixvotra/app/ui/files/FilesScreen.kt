package cn.ixvotra.app.ui.files

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.files.TrashFileItem
import java.time.format.DateTimeFormatter

private fun saveIncomingFile(
    repository: ProjectRepository,
    refreshTick: MutableIntState,
    status: MutableState<String>,
    pending: PendingIncomingFile,
    overwrite: Boolean
) {
    // If the save throws, neither the tick nor the status changes. The status uses saved.fileName,
    // the name the repository returns, rather than pending.fileName.
    val saved = repository.saveIncomingFile(pending.fileName, pending.bytes, overwrite)
    refreshTick.intValue++
    status.value = if (overwrite) "已覆盖 ${saved.fileName}" else "已导入 ${saved.fileName}"
}

// Loads the cloud listing on a background thread and publishes it through the main handler.
private fun refreshCloudFiles(
    authService: AuthService,
    status: MutableState<String>,
    operating: MutableState<Boolean>,
    mainHandler: Handler,
    cloudFileService: CloudFileService,
    cloudFiles: MutableState<List<CloudFile>>
) {
    val token = authService.currentToken()
    if (token.isNullOrBlank()) {
        status.value = "请先在“我的”页面登录"
        return
    }
    operating.value = true
    status.value = "正在读取云端文件..."
    Thread {
        val result = runCatching { cloudFileService.listFiles(token) }
        // Compose state is written only on the main thread, inside the handler post, never from
        // the worker.
        mainHandler.post {
            if (result.isSuccess) {
                val payload = result.getOrThrow()
                cloudFiles.value = payload.files
                status.value = "云端文件 ${payload.files.size} 个"
            }
            result.exceptionOrNull()?.let { status.value = "读取云端失败：${it.message ?: it.javaClass.simpleName}" }
            // This is cleared for both outcomes. The early login return never sets operating, so
            // it needs no reset there.
            operating.value = false
        }
    }.start()
}

// Runs [action] off the main thread; its returned text (or the failure reason) becomes the status.
private fun runCloudTask(
    authService: AuthService,
    status: MutableState<String>,
    operating: MutableState<Boolean>,
    mainHandler: Handler,
    refreshTick: MutableIntState,
    cloudFileService: CloudFileService,
    cloudFiles: MutableState<List<CloudFile>>,
    title: String,
    refreshCloud: Boolean = false,
    action: () -> String
) {
    if (authService.currentToken().isNullOrBlank()) {
        status.value = "请先在“我的”页面登录"
        return
    }
    operating.value = true
    status.value = "$title..."
    Thread {
        // A failure is turned into the status text here, so the posted block below always runs and
        // always clears operating.
        val message = runCatching { action() }.getOrElse { error -> "${title}失败：${error.message ?: error.javaClass.simpleName}" }
        mainHandler.post {
            status.value = message
            operating.value = false
            // This is bumped on failure as well, so local views reload whatever state the action
            // left behind.
            refreshTick.intValue++
            if (refreshCloud) {
                // refreshCloudFiles sets operating back to true right after it was cleared. If the
                // token has gone blank by now, its login prompt replaces message.
                refreshCloudFiles(authService, status, operating, mainHandler, cloudFileService, cloudFiles)
            }
        }
    }.start()
}

private fun LazyListScope.buildFileListContent(
    visibleLocalFiles: List<LocalFileItem>,
    visibleCloudFiles: List<CloudFile>,
    selectedTab: MutableState<FileBrowserTab>,
    status: MutableState<String>,
    dateFormatter: DateTimeFormatter,
    onFileAction: (String, Any) -> Unit,
    openLocalMenu: (LocalFileItem) -> Unit,
    authService: AuthService,
    mainHandler: Handler,
    repository: ProjectRepository,
    appContext: Context,
    refreshTick: MutableIntState,
    targetForAction: MutableState<LocalFileItem?>,
    cloudTargetForAction: MutableState<CloudFile?>,
    trashTargetForAction: MutableState<TrashFileItem?>,
    cloudFileService: CloudFileService,
    pendingOverwrite: MutableState<PendingIncomingFile?>,
    cloudPendingOverwrite: MutableState<CloudFile?>,
    trashPendingRestore: MutableState<TrashFileItem?>,
    operatingFile: MutableState<LocalFileItem?>,
    moveTarget: MutableState<CloudFile?>,
    searchQuery: MutableState<String>,
    operating: MutableState<Boolean>,
    newFolderName: MutableState<String>,
    renameText: MutableState<String>
) {
    if (selectedTab.value == FileBrowserTab.Local) {
        // The empty local list shows the current status as its body, so load and import messages
        // stay visible.
        if (visibleLocalFiles.isEmpty()) {
            item {
                EmptyPlaceholder(
                    title = "还没有本地文件",
                    body = status.value
                )
            }
        } else {
            // Lazy list keys must be unique, so two files with the same id here would crash the
            // list.
            items(visibleLocalFiles, key = { it.id }) { file ->
                LocalFileRow(
                    file = file,
                    dateFormatter = dateFormatter,
                    onClick = { onFileAction("详情", file) },
                    onMenuClick = { openLocalMenu(file) }
                )
            }
        }
    } else {
        if (visibleCloudFiles.isEmpty()) {
            item {
                EmptyPlaceholder(
                    title = "还没有云端文件",
                    body = if (authService.isLoggedIn) "当前项目暂无存储文件。" else "登录后查看当前 Android 项目目录下的文件。"
                )
            }
        } else {
            // The same rule applies here: each cloud file id must be unique within
            // visibleCloudFiles.
            items(visibleCloudFiles, key = { it.id }) { file ->
                CloudFileRow(
                    file = file,
                    onMenuClick = {
                        openCloudMenu(
                            authService,
                            mainHandler,
                            repository,
                            refreshTick,
                            targetForAction,
                            cloudTargetForAction,
                            trashTargetForAction,
                            operating,
                            cloudFileService,
                            searchQuery,
                            newFolderName,
                            renameText,
                            file
                        )
                    }
                )
            }
        }
    }
}
