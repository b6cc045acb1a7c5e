/*
 * Renders the file-management screen: a searchable list of local project files with a recycle bin,
 * a tab of cloud files, and helpers for sharing local files. Local and trash listings are read
 * from ProjectRepository inside remember blocks keyed on refreshToken, so each change ends by
 * incrementing that counter to force a re-read. Cloud requests run on worker threads through the
 * top-level refreshCloudFiles and runCloudTask helpers. Those helpers post their results through
 * the main-looper Handler into the shared status, loading and cloud-list states. Each confirmation
 * dialog at the end of FilesScreen renders while its nullable target state is non-null, and its
 * buttons clear that state.
 */
package cn.ixvotra.app.ui.files

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.cloud.CloudSyncState
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.files.TrashFileItem
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.project.ProjectPayloadSummary
import cn.ixvotra.app.ui.design.ESCapsuleButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESEmptyState
import cn.ixvotra.app.ui.design.ESFormTextField
import cn.ixvotra.app.ui.design.ESIcon
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSearchBar
import cn.ixvotra.app.ui.design.ESSpacing
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/**
 * Shares a local file through the system chooser by wrapping it in a FileProvider content URI. The
 * authority is the package name plus ".fileprovider", so it must match the provider declared in
 * the manifest. getUriForFile throws IllegalArgumentException when the file lies outside the
 * provider's configured paths, and that exception reaches the caller.
 */
internal fun shareLocalFile(context: Context, file: File, chooserTitle: String = "分享成果") {
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    // ACTION_SEND carries the content URI in EXTRA_STREAM, with the MIME type chosen from the
    // file's extension.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = shareMimeType(file)
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets whichever app the user picks open the content URI without needing
        // storage access of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // createChooser shows the picker every time, titled with chooserTitle, rather than letting a
    // default app take over silently.
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

/**
 * Maps the extension to the MIME type for the share intent. The extension is lowercased first, so
 * "SCAN.PLY" and "scan.ply" match alike. Point-cloud and mesh formats map to the generic binary
 * type, and so does any unknown or missing extension.
 */
internal fun shareMimeType(file: File): String {
    return when (file.extension.lowercase()) {
        "json" -> "application/json"
        "ply", "las", "pcd", "stl", "obj" -> "application/octet-stream"
        "dxf" -> "application/dxf"
        "pdf" -> "application/pdf"
        "csv" -> "text/csv"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
}

/**
 * Hosts the whole files screen and delegates navigation to the three callbacks. By default
 * onProjectClick ignores the file name and forwards only the module key to onModuleClick.
 */
@Composable
fun FilesScreen(
    onModuleClick: (String) -> Unit = {},
    onProjectClick: (String, String) -> Unit = { _, moduleKey -> onModuleClick(moduleKey) },
    onPointCloudViewerClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // The services are remembered once for this composition, so they survive recomposition.
    val authService = remember { AuthService(context) }
    val cloudFileService = remember { CloudFileService() }
    // Worker threads post through this main-looper handler, so Compose state is only written on
    // the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Incrementing this counter invalidates the remember blocks below. The raw state object is
    // also handed to the top-level helpers, which bump it through intValue.
    val refreshTokenState = remember { mutableIntStateOf(0) }
    var refreshToken by refreshTokenState
    // Keyed on refreshToken, so each increment builds a new repository and re-reads the local and
    // trash listings synchronously during composition. Without the bump after a change, the lists
    // would keep showing stale entries.
    val repository = remember(refreshToken) { ProjectRepository(context) }
    val localFiles = remember(refreshToken) { repository.listLocalFiles() }
    val trashFiles = remember(refreshToken) { repository.listTrashFiles() }
    var searchText by remember { mutableStateOf("") }
    var activeTab by remember { mutableStateOf(FileBrowserTab.Local) }
    // Several states are kept both as state objects and as delegated vars. The object can then be
    // passed to helper functions that write into it, while the screen reads the var.
    val cloudFilesState = remember { mutableStateOf<List<CloudFile>>(emptyList()) }
    var cloudFiles by cloudFilesState
    val previewTitleState = remember { mutableStateOf("") }
    var previewTitle by previewTitleState
    val previewTextState = remember { mutableStateOf("") }
    var previewText by previewTextState
    // Non-null while an imported file's name collides with an existing local file; this drives the
    // overwrite dialog.
    var pendingIncomingFile by remember { mutableStateOf<PendingIncomingFile?>(null) }
    val pendingCloudDownloadState = remember { mutableStateOf<CloudFile?>(null) }
    var pendingCloudDownload by pendingCloudDownloadState
    // These nullable targets back the rename and delete dialogs. Each dialog renders while its
    // target is set, and clearing the target closes it.
    val renamingLocalFileState = remember { mutableStateOf<LocalFileItem?>(null) }
    var renamingLocalFile by renamingLocalFileState
    val renamingCloudFileState = remember { mutableStateOf<CloudFile?>(null) }
    var renamingCloudFile by renamingCloudFileState
    val deletingLocalFileState = remember { mutableStateOf<LocalFileItem?>(null) }
    var deletingLocalFile by deletingLocalFileState
    var deletingTrashFile by remember { mutableStateOf<TrashFileItem?>(null) }
    val deletingCloudFileState = remember { mutableStateOf<CloudFile?>(null) }
    var deletingCloudFile by deletingCloudFileState
    // The local and cloud rename fields have separate edit buffers, so a cloud rename never picks
    // up text typed for a local one.
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    val cloudRenameTextState = remember { mutableStateOf("") }
    var cloudRenameText by cloudRenameTextState
    // The first message depends only on whether a token exists at first composition. A later login
    // or logout does not recompute it, and the next action overwrites it.
    val statusState = remember {
        mutableStateOf(
            if (authService.currentToken().isNullOrBlank()) {
                "未登录，云端同步不可用"
            } else {
                "已登录，可同步云端文件"
            },
        )
    }
    var status by statusState
    // True while a cloud request is in flight. The refresh button and the trash rows read it to
    // disable taps.
    val isLoadingCloudState = remember { mutableStateOf(false) }
    var isLoadingCloud by isLoadingCloudState

    // Runs synchronously on the caller's thread, and exceptions reach the caller. The picker
    // callbacks report a failed read or save as "导入失败", and the overwrite dialog wraps it in
    // runCatching.
    fun saveIncomingFile(file: PendingIncomingFile, overwrite: Boolean) {
        // The status includes the saved name and its formatted size. The counter bump then
        // re-reads the local list.
        val saved = repository.saveIncomingFile(file.fileName, file.bytes, overwrite)
        status = "已导入 ${saved.fileName} · ${ProjectRepository.formatFileSize(saved.sizeBytes)}"
        refreshToken += 1
    }

    // Lets the user pick any document. A null uri means the picker was cancelled, and nothing
    // happens. If the name query returns no cursor or an empty one, the URI's last path segment is
    // used, and failing that a fixed default name.
    val importFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching {
            // Prefer the provider's display name, then the last path segment
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: "point_cloud.ply"
            // Reads the whole document into memory. A null stream saves nothing and leaves the
            // status unchanged. Exceptions from the query, the open or the read all land in
            // onFailure.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                val pendingFile = PendingIncomingFile(name, bytes)
                // On a name clash the write waits for the overwrite dialog. Otherwise the file is
                // saved at once with overwrite off.
                if (repository.hasLocalFileName(name)) {
                    pendingIncomingFile = pendingFile
                    status = "本地已存在 $name，请确认是否覆盖"
                } else {
                    // This five-argument call resolves to the top-level saveIncomingFile, because
                    // the local two-parameter function of the same name cannot take these
                    // arguments. Its status text leaves out the size.
                    saveIncomingFile(repository, refreshTokenState, statusState, pendingFile, overwrite = false)
                }
            }
        }.onFailure { status = "导入失败：${it.message ?: it.javaClass.simpleName}" }
    }
    // Follows the same flow as the generic import, but the picker is filtered to application/json
    // and the stored name is forced to end in ".json".
    val importJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching {
            val selectedName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: "project.json"
            // The bytes are read before the name is adjusted. A null stream again ends the
            // callback with no status change.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // The suffix check ignores case: "site" becomes "site.json", while "Site.JSON" is
                // kept as it is. The clash check below uses this adjusted name.
                val name = if (selectedName.endsWith(".json", ignoreCase = true)) selectedName else "$selectedName.json"
                val pendingFile = PendingIncomingFile(name, bytes)
                if (repository.hasLocalFileName(name)) {
                    pendingIncomingFile = pendingFile
                    status = "本地已存在 $name，请确认是否覆盖"
                } else {
                    saveIncomingFile(repository, refreshTokenState, statusState, pendingFile, overwrite = false)
                }
            }
        }.onFailure { status = "导入失败：${it.message ?: it.javaClass.simpleName}" }
    }
    // One formatter is shared by every row. Attaching the system zone lets instant-based
    // timestamps render as device-local "yyyy-MM-dd HH:mm" text.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()) }

    // A local variant of the cloud reload. Without a token it clears the cloud list and reports
    // that the user is not logged in. With a token it lists files on a named worker thread and
    // posts the outcome back. Calls on this screen that pass six arguments resolve to the
    // top-level refreshCloudFiles instead.
    fun refreshCloudFiles() {
        val token = authService.currentToken()
        if (token.isNullOrBlank()) {
            status = "未登录，云端同步不可用"
            cloudFiles = emptyList()
            return
        }
        isLoadingCloud = true
        status = "正在刷新云端文件..."
        // The network call runs off the main thread; only the posted block touches state.
        thread(name = "ixvotra-cloud-files") {
            val result = runCatching { cloudFileService.listFiles(token) }
            mainHandler.post {
                result
                    .onSuccess {
                        // On success the whole list is replaced with the server's files.
                        cloudFiles = it.files
                        status = "云端文件已刷新"
                    }
                    .onFailure {
                        // On failure the previous list stays, and the exception message, or a
                        // generic failure text, becomes the status.
                        status = it.message ?: "刷新失败"
                    }
                // The flag is reset after either outcome, so the refresh button re-enables.
                isLoadingCloud = false
            }
        }
    }

    // A local task runner. It checks for a token, marks loading, runs action on a worker thread,
    // and then on the main thread shows the action's returned text or "<label>失败：reason". Only on
    // success does it bump refreshToken and optionally chain a cloud reload. The dialogs below
    // pass the long argument list, so they reach the top-level runCloudTask.
    fun runCloudTask(
        label: String,
        refreshCloud: Boolean = false,
        action: () -> String,
    ) {
        val token = authService.currentToken()
        if (token.isNullOrBlank()) {
            status = "未登录，云端同步不可用"
            return
        }
        isLoadingCloud = true
        thread(name = "ixvotra-cloud-task") {
            // runCatching catches any exception thrown by action on the worker thread, so it
            // cannot crash that thread.
            val result = runCatching(action)
            mainHandler.post {
                result.onSuccess {
                    status = it
                    refreshToken += 1
                    isLoadingCloud = false
                    // The chained reload calls the local refreshCloudFiles, which sets the loading
                    // flag back to true right after it was cleared.
                    if (refreshCloud) refreshCloudFiles()
                }.onFailure {
                    status = "${label}失败：${it.message ?: it.javaClass.simpleName}"
                    isLoadingCloud = false
                }
            }
        }
    }

    // Filtering runs on every recomposition. The query is trimmed, and a blank query keeps every
    // file. Otherwise a case-insensitive substring of the name or the category matches, e.g. " ply
    // " matches "scan.PLY".
    val filteredLocalFiles = localFiles.filter {
        searchText.trim().let { query ->
            query.isBlank() ||
                it.fileName.contains(query, ignoreCase = true) ||
                it.category.contains(query, ignoreCase = true)
        }
    }
    // Cloud entries use the same rule, matching on filename, folder or module.
    val filteredCloudFiles = cloudFiles.filter {
        searchText.trim().let { query ->
            query.isBlank() ||
                it.filename.contains(query, ignoreCase = true) ||
                it.folder.contains(query, ignoreCase = true) ||
                it.module.contains(query, ignoreCase = true)
        }
    }

    // The screen column; the list below takes the remaining height through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background)
            .padding(
                horizontal = 16.dp,
                vertical = 10.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title with refresh button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp, bottom = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "文件管理",
                color = ESColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Circular refresh button, disabled while a cloud request runs so loads never overlap
            // from this button.
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(52.dp)
                    .clickable(enabled = !isLoadingCloud) {
                        // Local files are always re-read. The cloud list is reloaded only when the
                        // Cloud tab is showing, through the six-argument top-level helper.
                        refreshToken += 1
                        if (activeTab == FileBrowserTab.Cloud) refreshCloudFiles(authService, statusState, isLoadingCloudState, mainHandler, cloudFileService, cloudFilesState)
                    },
                shape = CircleShape,
                color = ESColors.surface,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    ESIcon(Icons.Filled.Refresh, "刷新", ESColors.textPrimary, 24.dp)
                }
            }
        }

        ESSearchBar(
            value = searchText,
            onValueChange = { searchText = it },
            placeholder = "搜索文件名...",
            onClear = { searchText = "" },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
            ESCapsuleButton(text = "导入文件", icon = ESIcons.add) { importFileLauncher.launch(arrayOf("*/*")) }
            ESCapsuleButton(text = "导入项目", icon = ESIcons.open) { importJsonLauncher.launch(arrayOf("application/json")) }
        }

        // The tab counts come from the filtered lists, so they drop as the search narrows.
        // Switching to Cloud triggers a fresh cloud reload every time.
        FileTabRow(
            tab = activeTab,
            localCount = filteredLocalFiles.size,
            cloudCount = filteredCloudFiles.size,
            onSelect = { tab ->
                activeTab = tab
                if (tab == FileBrowserTab.Cloud) refreshCloudFiles(authService, statusState, isLoadingCloudState, mainHandler, cloudFileService, cloudFilesState)
            },
        )
        // A single line of feedback that every action on this screen overwrites.
        Text(text = status, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        // Scrolling list for the active tab; only one tab's items are emitted at a time.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            if (activeTab == FileBrowserTab.Local) {
                item {
                    Text(
                        text = "本地文件",
                        color = ESColors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The empty state tells "no local files at all" apart from "no matches for the
                // current search".
                if (filteredLocalFiles.isEmpty()) {
                    item {
                        ESEmptyState(
                            title = if (localFiles.isEmpty()) "暂无本地文件" else "没有匹配的本地文件",
                            description = if (localFiles.isEmpty()) "工地现场采集或从 Cloud导入，文件会出现在这里" else "请换一个关键词再试",
                        )
                    }
                }
                // Rows are built by index over the filtered list, and the key and content-type
                // objects are built from that same list. LocalFileItemContent receives the
                // navigation callbacks and the shared states, and the function it returns is
                // invoked with this item scope and index. The project callback resolves a module
                // key for each file through resolvedProjectModuleKey.
                items(
                    filteredLocalFiles.size,
                    key = FileListItemKey({ (it as LocalFileItem).id }, filteredLocalFiles),
                    contentType = LocalFileListContentType(LocalFileNullContentType, filteredLocalFiles),
                ) { index ->
                    LocalFileItemContent(
                        filteredLocalFiles,
                        dateFormatter,
                        { item, summary -> onProjectClick(item.fileName, resolvedProjectModuleKey(summary, item)) },
                        { item -> onPointCloudViewerClick(item.fileName) },
                        authService,
                        mainHandler,
                        repository,
                        context,
                        refreshTokenState,
                        cloudFilesState,
                        isLoadingCloudState,
                        statusState,
                        cloudFileService,
                        previewTitleState,
                        previewTextState,
                        renamingLocalFileState,
                        renameTextState,
                        deletingLocalFileState,
                    )(this, index)
                }
                // The trash section appears only when the recycle bin holds entries, and the
                // search text does not filter it.
                if (trashFiles.isNotEmpty()) {
                    item {
                        Text(
                            text = "回收站",
                            color = ESColors.textPrimary,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Restore runs synchronously on the main thread. The status shows either the
                    // restored name or the failure reason, and the counter bump re-reads both
                    // listings in either case.
                    items(trashFiles) { item ->
                        TrashFileCard(
                            item = item,
                            formatter = dateFormatter,
                            isLoading = isLoadingCloud,
                            onRestore = {
                                status = runCatching {
                                    "已还原 " + repository.restoreTrashFile(item).fileName
                                }.getOrElse { "还原失败：${it.message ?: it.javaClass.simpleName}" }
                                refreshToken += 1
                            },
                            onDeletePermanently = { deletingTrashFile = item },
                        )
                    }
                }
            } else {
                // The cloud branch replaces the local and trash sections entirely while the Cloud
                // tab is selected.
                item {
                    Text(
                        text = "云端文件",
                        color = ESColors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Signed out, the empty card asks the user to log in.
                if (filteredCloudFiles.isEmpty()) {
                    item {
                        EmptyFilesItem(authService)(this)
                    }
                }
                // Cloud rows follow the same index-based pattern. The content builder receives the
                // pending-download, rename and delete target states that the dialogs below read.
                items(
                    filteredCloudFiles.size,
                    key = FileListItemKey({ (it as CloudFile).id }, filteredCloudFiles),
                    contentType = CloudFileListContentType(CloudFileNullContentType, filteredCloudFiles),
                ) { index ->
                    CloudFileItemContent(
                        filteredCloudFiles,
                        repository,
                        authService,
                        mainHandler,
                        isLoadingCloudState,
                        pendingCloudDownloadState,
                        statusState,
                        cloudFileService,
                        refreshTokenState,
                        cloudFilesState,
                        renamingCloudFileState,
                        cloudRenameTextState,
                        deletingCloudFileState,
                    )(this, index)
                }
            }
        }
    }

    // The preview dialog shows whenever previewText is non-blank. Both ways of closing it clear
    // the title and the text together, so a stale title never reappears with the next preview.
    if (previewText.isNotBlank()) {
        AlertDialog(
            onDismissRequest = {
                previewText = ""
                previewTitle = ""
            },
            title = { Text(previewTitle.ifBlank { "文件预览" }) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // The preview text sits inside a LazyColumn, so long content scrolls within
                    // the dialog.
                    item {
                        PreviewTextItem(previewTextState)(this)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        previewText = ""
                        previewTitle = ""
                    },
                ) {
                    Text("关闭")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Dialog for an import whose name collides with a local file. Dismissing or cancelling drops
    // the pending bytes, and nothing is written.
    pendingIncomingFile?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingIncomingFile = null },
            title = { Text("覆盖确认") },
            text = { Text("本地已存在 ${file.fileName}。确认覆盖后，原文件内容会被替换。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        status = runCatching {
                            // Resolves to the top-level saveIncomingFile with overwrite on. The
                            // pending file is cleared afterwards, whether the save succeeded or
                            // failed.
                            saveIncomingFile(repository, refreshTokenState, statusState, file, overwrite = true)
                            // This reads the status that saveIncomingFile has just set, so on
                            // success the dialog keeps the "已覆盖 …" message. If saveIncomingFile
                            // throws, the getOrElse branch replaces it with the failure text.
                            status
                        }.getOrElse { "覆盖失败：${it.message ?: it.javaClass.simpleName}" }
                        pendingIncomingFile = null
                    },
                ) {
                    Text("覆盖")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingIncomingFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Shown when a cloud download would replace a local file of the same name. The pending state
    // is cleared before the task starts, so the dialog closes at once.
    pendingCloudDownload?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingCloudDownload = null },
            title = { Text("覆盖确认") },
            text = { Text("本地已存在 ${file.filename}。确认覆盖后，将用云端文件替换本地文件。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingCloudDownload = null
                        runCloudTask(authService, statusState, isLoadingCloudState, mainHandler, refreshTokenState, cloudFileService, cloudFilesState, "覆盖下载 ${file.filename}") {
                            // Runs on the worker thread. The token is read again here because the
                            // runner checked it earlier, and a null token aborts through error,
                            // which then becomes the failure status.
                            val token = authService.currentToken() ?: error("请先登录")
                            val bytes = cloudFileService.downloadFile(file.id, token)
                            // Always overwrites, because the user has just confirmed. refreshCloud
                            // stays false, so only the local list is re-read after the runner
                            // bumps the counter.
                            val saved = repository.saveIncomingFile(file.filename, bytes, true)
                            "已覆盖 ${saved.fileName} · ${ProjectRepository.formatFileSize(saved.sizeBytes)}"
                        }
                    },
                ) {
                    Text("覆盖")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingCloudDownload = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Local rename dialog that edits renameText. The rename runs synchronously, and the dialog
    // closes and the listings re-read whether it succeeded or not.
    renamingLocalFile?.let { file ->
        AlertDialog(
            onDismissRequest = { renamingLocalFile = null },
            title = { Text("重命名") },
            text = {
                ESFormTextField(renameText, { renameText = it }, Modifier.fillMaxWidth(), "文件名")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        status = runCatching {
                            "已重命名为 " + repository.renameLocalFile(file, renameText).fileName
                        }.getOrElse { "重命名失败：${it.message ?: it.javaClass.simpleName}" }
                        renamingLocalFile = null
                        refreshToken += 1
                    },
                ) {
                    Text("重命名")
                }
            },
            dismissButton = {
                TextButton(onClick = { renamingLocalFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Moves the file to the recycle bin rather than removing it. The status reports the original
    // name taken from the returned trash entry.
    deletingLocalFile?.let { file ->
        AlertDialog(
            onDismissRequest = { deletingLocalFile = null },
            title = { Text("删除确认") },
            text = { Text("确认将 ${file.fileName} 移入回收站？此操作不会删除云端文件。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        status = runCatching {
                            "已移入回收站 " + repository.deleteLocalFile(file).originalFileName
                        }.getOrElse { "删除失败：${it.message ?: it.javaClass.simpleName}" }
                        deletingLocalFile = null
                        refreshToken += 1
                    },
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingLocalFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Permanent deletion from the recycle bin. The status text is built from the dialog's own
    // item.
    deletingTrashFile?.let { file ->
        AlertDialog(
            onDismissRequest = { deletingTrashFile = null },
            title = { Text("彻底删除") },
            text = { Text("确认彻底删除 ${file.originalFileName}？此操作无法从回收站还原。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        status = runCatching {
                            // If this throws, the success text is never built, and the failure
                            // message becomes the status instead.
                            repository.deleteTrashFilePermanently(file)
                            "已彻底删除 " + file.originalFileName
                        }.getOrElse { "彻底删除失败：${it.message ?: it.javaClass.simpleName}" }
                        deletingTrashFile = null
                        refreshToken += 1
                    },
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingTrashFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Cloud rename. The dialog target is cleared first. Passing true for refreshCloud makes the
    // runner reload the cloud list after the task, so the new name shows.
    renamingCloudFile?.let { file ->
        AlertDialog(
            onDismissRequest = { renamingCloudFile = null },
            title = { Text("重命名") },
            text = {
                ESFormTextField(cloudRenameText, { cloudRenameText = it }, Modifier.fillMaxWidth(), "文件名")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renamingCloudFile = null
                        runCloudTask(authService, statusState, isLoadingCloudState, mainHandler, refreshTokenState, cloudFileService, cloudFilesState, "重命名 ${file.filename}", true) {
                            // cloudRenameText is read when the action runs on the worker thread.
                            // The file's current folder is passed along with the new name.
                            val token = authService.currentToken() ?: error("请先登录")
                            // If the service returns null, the status falls back to the name the
                            // user typed.
                            val renamed = cloudFileService.renameFile(file.id, cloudRenameText, file.folder, token)
                            "已重命名为 ${renamed?.filename ?: cloudRenameText}"
                        }
                    },
                ) {
                    Text("重命名")
                }
            },
            dismissButton = {
                TextButton(onClick = { renamingCloudFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
    // Cloud delete, followed by a cloud reload. The string that deleteFile returns becomes the
    // status message unchanged.
    deletingCloudFile?.let { file ->
        AlertDialog(
            onDismissRequest = { deletingCloudFile = null },
            title = { Text("删除确认") },
            text = { Text("确认删除云端文件 ${file.filename}？本地同名文件不会被删除。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletingCloudFile = null
                        runCloudTask(authService, statusState, isLoadingCloudState, mainHandler, refreshTokenState, cloudFileService, cloudFilesState, "删除 ${file.filename}", true) {
                            val token = authService.currentToken() ?: error("请先登录")
                            cloudFileService.deleteFile(file.id, token)
                        }
                    },
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingCloudFile = null }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface,
            titleContentColor = ESColors.textPrimary,
            textContentColor = ESColors.textSecondary,
        )
    }
}

/** 本地文件卡片。 */
@Composable
internal fun LocalFileCard(
    item: LocalFileItem,
    summary: ProjectPayloadSummary?,
    moduleId: String,
    state: CloudSyncState,
    formatter: DateTimeFormatter,
    isLoading: Boolean,
    onOpenModule: () -> Unit,
    onOpenPointCloud: () -> Unit,
    onUpload: () -> Unit,
    onPreview: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onOpenLocal: () -> Unit,
    onDelete: () -> Unit,
) {
    // 单击按文件类型打开（点云、模块或预览），右侧圆形按钮弹出文件操作菜单。
    var menuExpanded by remember { mutableStateOf(false) }
    // Tap routing is remembered against the item and the callbacks, so the lambda is rebuilt only
    // when one of them changes. The order matters: a point-cloud file opens the viewer even if
    // moduleId names a known sub-module. Failing that, a catalog hit opens the module, and
    // anything else falls back to preview.
    val openAction = remember(item, moduleId, onOpenModule, onOpenPointCloud, onPreview) {
        {
            when {
                item.isPointCloudFile() -> onOpenPointCloud()
                ModuleCatalog.findSubModule(moduleId) != null -> onOpenModule()
                else -> onPreview()
            }
        }
    }
    // The subtitle joins the module or category, the update time and the sync state's label. Both
    // the row and its menu button are disabled while isLoading is true.
    FileListRow(
        title = fileDisplayTitle(item, summary),
        subtitle = "${localFileSubtitle(item, summary, formatter)} · ${state.label}",
        enabled = !isLoading,
        onClick = openAction,
        onMoreClick = { menuExpanded = true },
    ) {
        // The menu goes in FileListRow's extra slot, which shares a Box with the more button, so
        // the dropdown anchors there. Each action closes the menu before running its callback, and
        // each wrapper is remembered against that callback.
        FileActionMenu(
            expanded = menuExpanded,
            onDismiss = { menuExpanded = false },
            actions = listOf(
                FileMenuAction("预览", Icons.Filled.Visibility, onClick = remember(onPreview) {
                    { menuExpanded = false; onPreview() }
                }),
                FileMenuAction("分享", Icons.Filled.Share, onClick = remember(onShare) {
                    { menuExpanded = false; onShare() }
                }),
                FileMenuAction("上传到云端", Icons.Filled.CloudUpload, onClick = remember(onUpload) {
                    { menuExpanded = false; onUpload() }
                }),
                FileMenuAction("用其他应用打开", Icons.AutoMirrored.Filled.OpenInNew, onClick = remember(onOpenLocal) {
                    { menuExpanded = false; onOpenLocal() }
                }),
                FileMenuAction("重命名", Icons.Filled.Edit, onClick = remember(onRename) {
                    { menuExpanded = false; onRename() }
                }),
                FileMenuAction("删除", Icons.Filled.Delete, onClick = remember(onDelete) {
                    { menuExpanded = false; onDelete() }
                }, destructive = true),
            ),
        )
    }
}

/** 回收站文件卡片。 */
@Composable
private fun TrashFileCard(
    item: TrashFileItem,
    formatter: DateTimeFormatter,
    isLoading: Boolean,
    onRestore: () -> Unit,
    onDeletePermanently: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Unlike a local card, a single tap restores at once. Permanent deletion is reachable only
    // through the menu button. The title drops a trailing ".json" only when present, e.g.
    // "a.json" becomes "a".
    FileListRow(
        title = item.originalFileName.removeSuffix(".json"),
        subtitle = "${item.originalCategory} · 删除时间 ${formatter.format(item.deletedAt)}",
        enabled = !isLoading,
        onClick = onRestore,
        onMoreClick = { menuExpanded = true },
    ) {
        // Permanent delete here only records the target; the confirmation dialog in FilesScreen
        // does the actual deletion.
        FileActionMenu(
            expanded = menuExpanded,
            onDismiss = { menuExpanded = false },
            actions = listOf(
                FileMenuAction("还原", Icons.Filled.Refresh, onClick = remember(onRestore) {
                    { menuExpanded = false; onRestore() }
                }),
                FileMenuAction("彻底删除", Icons.Filled.Delete, onClick = remember(onDeletePermanently) {
                    { menuExpanded = false; onDeletePermanently() }
                }),
            ),
        )
    }
}

/**
 * Extensions treated as point clouds. Both isPointCloudFile checks compare against them in
 * lowercase.
 */
private val POINT_CLOUD_EXTENSIONS = setOf(
    "ply", "obj", "las", "pcd", "stl"
)

// Uses the payload's sub-module when present, otherwise infers it from the file name.
internal fun resolvedProjectModuleKey(summary: ProjectPayloadSummary?, item: LocalFileItem): String {
    // For example, a subModule of " " fails takeIf, so the key is inferred from the file name. A
    // normalized key that comes back blank also falls through to inference.
    return summary?.subModule
        ?.takeIf { it.isNotBlank() }
        ?.let { ModuleCatalog.normalizeSubModuleKey(it) }
        .orEmpty()
        .ifBlank { ModuleCatalog.inferSubModuleKeyFromFileName(item.fileName) }
}

private fun LocalFileItem.isPointCloudFile(): Boolean {
    // A file counts as a point cloud if its category equals the point-cloud label, or if its
    // lowercased extension is in the set. So "SCAN.PLY" qualifies whatever its category.
    return category == "点云" || file.extension.lowercase() in POINT_CLOUD_EXTENSIONS
}

private fun CloudFile.isPointCloudFile(): Boolean {
    // With the empty default, a name without a dot yields "" and never matches, while "a.tar.PLY"
    // yields "ply".
    return filename.substringAfterLast('.', "").lowercase() in POINT_CLOUD_EXTENSIONS
}

private fun fileDisplayTitle(
    item: LocalFileItem,
    summary: ProjectPayloadSummary?
): String {
    // Prefers the catalog name of the payload's sub-module. If that is absent or not in the
    // catalog, the file name is shown with at most one of each suffix stripped, in the order
    // .json, .pdf, .dxf, case-sensitively. "a.pdf.json" becomes "a", "a.json.pdf" becomes
    // "a.json", and "A.PDF" stays unchanged.
    return summary?.subModule
        ?.let { ModuleCatalog.findSubModule(it)?.second?.name }
        .orEmpty()
        .ifBlank { item.fileName.removeSuffix(".json").removeSuffix(".pdf").removeSuffix(".dxf") }
}

internal fun localFileSubtitle(
    item: LocalFileItem,
    summary: ProjectPayloadSummary?,
    formatter: DateTimeFormatter
): String {
    // Falls back to the file's category when there is no summary, no sub-module or no catalog
    // match.
    val moduleName = summary?.subModule
        ?.let { ModuleCatalog.findSubModule(it)?.second?.name }
        ?: item.category
    // The result reads "<module or category> · <formatted update time>".
    return "$moduleName · ${formatter.format(item.updatedAt)}"
}
