/*
 * Holds the shared pieces of the files screen. These are the top-level helpers that save imported
 * bytes and run cloud requests on worker threads, plus the row, tab, menu and empty-card
 * composables. The helpers take Compose state objects rather than values and write into them,
 * posting from worker threads through the main Handler so state is written on the main thread. A
 * finished cloud task bumps the refresh counter and can chain a cloud-list reload, which raises
 * the loading flag again until that reload posts. FileListRow is the common row layout that the
 * cards build on, and menus attach through its extra slot.
 */
package cn.ixvotra.app.ui.files

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.files.TrashFileItem
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESRadius
import java.time.format.DateTimeFormatter

/**
 * Saves first. If repository.saveIncomingFile throws, neither the counter nor the status changes,
 * and the exception reaches the caller. On success the counter bump makes FilesScreen re-read the
 * local list, and the status names the saved file without its size.
 */
internal fun saveIncomingFile(
    repository: ProjectRepository,
    refreshTick: MutableIntState,
    status: MutableState<String>,
    pending: PendingIncomingFile,
    overwrite: Boolean
) {
    val saved = repository.saveIncomingFile(pending.fileName, pending.bytes, overwrite)
    refreshTick.intValue++
    status.value = if (overwrite) "已覆盖 ${saved.fileName}" else "已导入 ${saved.fileName}"
}

// Loads the cloud listing on a background thread and publishes it through the main handler.
internal fun refreshCloudFiles(
    authService: AuthService,
    status: MutableState<String>,
    operating: MutableState<Boolean>,
    mainHandler: Handler,
    cloudFileService: CloudFileService,
    cloudFiles: MutableState<List<CloudFile>>
) {
    // Without a token it only shows the login hint and returns. The loading flag is left alone,
    // and the previous cloud list stays.
    val token = authService.currentToken()
    if (token.isNullOrBlank()) {
        status.value = "请先在“我的”页面登录"
        return
    }
    // The flag is set before the thread starts, so the UI disables its refresh actions at once.
    operating.value = true
    status.value = "正在读取云端文件..."
    // A plain Thread runs listFiles off the main thread, and the captured Result is handed to the
    // main handler.
    Thread {
        val result = runCatching { cloudFileService.listFiles(token) }
        mainHandler.post {
            // On success the list is replaced wholesale and the status shows the count; three
            // files give "云端文件 3 个".
            if (result.isSuccess) {
                val payload = result.getOrThrow()
                cloudFiles.value = payload.files
                status.value = "云端文件 ${payload.files.size} 个"
            }
            // On failure the previous list is kept, and only the status reports the reason.
            result.exceptionOrNull()?.let { status.value = "读取云端失败：${it.message ?: it.javaClass.simpleName}" }
            // Reset after either outcome, which re-enables controls gated on the flag.
            operating.value = false
        }
    }.start()
}

// Runs [action] off the main thread; its returned text (or the failure reason) becomes the status.
internal fun runCloudTask(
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
    // This checks only that a token exists. The actions read the token again and fail through
    // error if it is null by then.
    if (authService.currentToken().isNullOrBlank()) {
        status.value = "请先在“我的”页面登录"
        return
    }
    operating.value = true
    // Shows "<title>..." while the task runs, e.g. "删除 a.json...".
    status.value = "$title..."
    Thread {
        // Success yields the action's own text. Failure is folded into "<title>失败：<message or
        // exception class>": a task titled "删除 a.json" failing with message "timeout" gives "删除
        // a.json失败：timeout". Both outcomes reach the same posted block.
        val message = runCatching { action() }.getOrElse { error -> "${title}失败：${error.message ?: error.javaClass.simpleName}" }
        mainHandler.post {
            // The counter bump runs after success and failure alike, so the local listings are
            // re-read after every task.
            status.value = message
            operating.value = false
            refreshTick.intValue++
            if (refreshCloud) {
                refreshCloudFiles(authService, status, operating, mainHandler, cloudFileService, cloudFiles)
            }
        }
    }.start()
}

/**
 * Builds the list for the selected tab straight into a LazyListScope. On the local tab, an empty
 * list shows the current status as the placeholder body, and otherwise each file gets a
 * LocalFileRow whose tap reports "详情" with the file through onFileAction. On the cloud tab, the
 * placeholder text depends on authService.isLoggedIn, and each row opens the cloud menu for its
 * file.
 */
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
        if (visibleLocalFiles.isEmpty()) {
            item {
                EmptyPlaceholder(
                    title = "还没有本地文件",
                    body = status.value
                )
            }
        } else {
            // Lazy keys must be unique, and duplicate ids within a list make the lazy list throw.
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

@Composable
private fun EmptyPlaceholder(title: String, body: String) {
    // Thin wrapper that maps body onto EmptyFileCard's subtitle.
    EmptyFileCard(title = title, subtitle = body)
}

@Composable
private fun LocalFileRow(
    file: LocalFileItem,
    dateFormatter: DateTimeFormatter,
    onClick: () -> Unit,
    onMenuClick: () -> Unit
) {
    // Passing a null summary makes the subtitle fall back to the file's category.
    FileListRow(file.fileName, localFileSubtitle(file, null, dateFormatter), true, onClick, onMenuClick)
}

@Composable
private fun CloudFileRow(
    file: CloudFile,
    onMenuClick: () -> Unit
) {
    // Both the row tap and the more button open the cloud menu. The subtitle is just the formatted
    // size.
    FileListRow(file.filename, ProjectRepository.formatFileSize(file.fileSize), true, onMenuClick, onMenuClick)
}

// Opens the cloud action sheet: the sheet acts on cloudTargetForAction.
private fun openCloudMenu(
    authService: AuthService,
    mainHandler: Handler,
    repository: ProjectRepository,
    refreshTick: MutableIntState,
    targetForAction: MutableState<LocalFileItem?>,
    cloudTargetForAction: MutableState<CloudFile?>,
    trashTargetForAction: MutableState<TrashFileItem?>,
    operating: MutableState<Boolean>,
    cloudFileService: CloudFileService,
    searchQuery: MutableState<String>,
    newFolderName: MutableState<String>,
    renameText: MutableState<String>,
    file: CloudFile
) {
    cloudTargetForAction.value = file
}

@Composable
internal fun FileTabRow(
    tab: FileBrowserTab,
    localCount: Int,
    cloudCount: Int,
    onSelect: (FileBrowserTab) -> Unit
) {
    // Two equally weighted tab buttons split the width, with a 1dp by 28dp divider between them.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        FileTabButton(
            label = "本地 ($localCount)",
            selected = tab == FileBrowserTab.Local,
            modifier = Modifier.weight(1f)
        ) { onSelect(FileBrowserTab.Local) }
        // An empty Surface used only to paint the divider colour.
        Surface(
            modifier = Modifier.size(width = 1.dp, height = 28.dp),
            color = ESColors.stroke
        ) {}
        FileTabButton(
            label = "云端 ($cloudCount)",
            selected = tab == FileBrowserTab.Cloud,
            modifier = Modifier.weight(1f)
        ) { onSelect(FileBrowserTab.Cloud) }
    }
}

@Composable
private fun FileTabButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area includes the vertical padding. The
    // selected tab uses the success colour and semibold weight.
    Text(
        text = label,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        color = if (selected) ESColors.success else ESColors.textSecondary,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun EmptyFileCard(title: String, subtitle: String) {
    // An outlined card on the panel tint with no elevation, used wherever a list has nothing to
    // show.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ESRadius.card),
        color = ESColors.panelTint,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, ESColors.stroke)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = ESColors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = subtitle,
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
internal fun CloudFileCard(
    file: CloudFile,
    isLoading: Boolean,
    onDownload: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // A row tap starts the download. The folder is replaced with "根目录" before filtering, so it
    // never drops out: a blank module and blank folder give "根目录 · <size>".
    FileListRow(
        file.filename.removeSuffix(".json"),
        // Module, folder (or root) and size, skipping blank parts
        listOf(file.module, file.folder.ifBlank { "根目录" }, ProjectRepository.formatFileSize(file.fileSize))
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        !isLoading,
        onDownload,
        { menuExpanded = true }
    ) {
        // Each entry closes the menu before calling its action.
        FileActionMenu(
            expanded = menuExpanded,
            onDismiss = { menuExpanded = false },
            actions = listOf(
                FileMenuAction("下载", Icons.Filled.CloudDownload, onClick = { menuExpanded = false; onDownload() }),
                FileMenuAction("重命名", Icons.Filled.Edit, onClick = { menuExpanded = false; onRename() }),
                FileMenuAction("删除云端", Icons.Filled.Delete, onClick = { menuExpanded = false; onDelete() })
            )
        )
    }
}

@Composable
internal fun FileActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<FileMenuAction>
) {
    // The menu has a fixed 172dp width. Visibility follows expanded alone, and outside taps call
    // onDismiss.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(172.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = ESColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp
    ) {
        // Items appear in list order, and each item's enabled flag and icon come from its
        // FileMenuAction.
        actions.forEach { action ->
            DropdownMenuItem(
                text = { Text(action.label) },
                onClick = action.onClick,
                leadingIcon = { Icon(action.icon, null, modifier = Modifier.size(18.dp)) },
                enabled = action.enabled
            )
        }
    }
}

@Composable
internal fun FileListRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
    extra: @Composable () -> Unit = {}
) {
    // The outer row sets the spacing between the weighted content area and the more button, which
    // is a separate touch target.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // The weighted inner row holds the icon and the text and is the main click target. enabled
        // false disables it, and the more button uses the same flag.
        Row(
            modifier = Modifier.weight(1f).clickable(enabled = enabled, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                tint = ESColors.primary,
                modifier = Modifier.size(29.dp)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Title and subtitle are clamped to one line with an ellipsis, so long names
                // cannot push the button off-screen.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = ESColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = ESColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The Box wraps both the button and extra, so a DropdownMenu passed as extra anchors to
        // the button.
        Box {
            Surface(
                modifier = Modifier.size(40.dp).clickable(enabled = enabled, onClick = onMoreClick),
                shape = CircleShape,
                color = ESColors.panelTint,
                border = BorderStroke(1.dp, ESColors.stroke)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.ChevronRight,
                        contentDescription = "复核",
                        tint = ESColors.textPrimary,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // Drawn after the button inside the same Box.
            extra()
        }
    }
}
