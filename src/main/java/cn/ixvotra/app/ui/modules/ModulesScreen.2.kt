package cn.ixvotra.app.ui.modules

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESRadius
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Lists result files grouped by project, lets the user expand groups, download uploaded files,
 * upload generated ones and move files to the recycle bin. Network work runs on a background
 * thread, and every state change it makes is posted back to the main looper.
 */
@Composable
private fun ResultsManagementScreen(onItemAction: (String, String) -> Unit) {
    val context = LocalContext.current
    val session = remember { AuthService(context) }
    val cloud = remember { CloudFileService() }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val query = remember { mutableStateOf("") }
    val resultGrouped = remember { mutableStateOf(false) }
    val refreshToken = remember { mutableStateOf(0) }
    val deletingItem = remember { mutableStateOf<LocalFileItem?>(null) }
    val operationMessage = remember { mutableStateOf("") }
    val operating = remember { mutableStateOf(false) }
    val progressMessage = remember { mutableStateOf("") }
    val dialogMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on refreshToken, so bumping the token after a delete builds a fresh repository and
    // reloads the file list below.
    val repository = remember(refreshToken.value) { ProjectRepository(context) }
    val files = remember(refreshToken.value) {
        // A file counts as a result if its category is "成果" or its extension, lowercased, is in
        // resultExtensions. So "REPORT.PDF" qualifies, while a file with no extension never
        // matches by extension.
        repository.listLocalFiles().filter {
            it.category == "成果" || it.file.extension.lowercase() in resultExtensions
        }
    }
    // Recomputed whenever the file list or the search text changes. An empty query is passed
    // through as is.
    val groups = remember(files, query.value) { groupResultFiles(files, query.value) }
    // The grouped view starts with every group expanded.
    val expandedGroups = remember(groups, resultGrouped.value) {
        // Groups are identified by name, so two groups with the same name expand and collapse
        // together. Because the key includes groups, typing in the search box or reloading resets
        // any manual expand or collapse. In the "全部成果文件" mode every group starts collapsed.
        mutableStateOf(if (resultGrouped.value) groups.map { it.group.name }.toSet() else emptySet<String>())
    }
    val formatter = remember { DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            SearchBar(
                value = query.value,
                placeholder = "搜索成果文件",
                onValueChange = { query.value = it }
            )
        }
        item {
            FilterChipRow(
                items = listOf("按项目分组", "全部成果文件"),
                selected = if (resultGrouped.value) "按项目分组" else "全部成果文件",
                onSelected = { resultGrouped.value = it == "按项目分组" }
            )
        }
        item {
            // A blank message falls back to the upload hint. Any message containing "失败" or "错误"
            // is drawn in the warning colour.
            Text(
                text = operationMessage.value.ifBlank { "点击右上角 ⬆ 上传成果文件到云端。" },
                style = type.caption,
                color = if (operationMessage.value.contains("失败") || operationMessage.value.contains("错误")) ESColors.warning else ESColors.textSecondary
            )
        }

        // Shown both when there are no result files and when the query filters every file out.
        if (groups.isEmpty()) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(ESRadius.card),
                    colors = CardDefaults.cardColors(containerColor = ESColors.surface)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 32.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        androidx.compose.material3.Icon(Icons.BarChart, contentDescription = null, tint = ESColors.iconPlaceholder, modifier = Modifier.size(48.dp))
                        Text("暂无决策成果", style = type.bodyMedium)
                    }
                }
            }
        } else {
            items(groups) { resultGroup ->
                val expanded = resultGroup.group.name in expandedGroups.value
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable {
                                // Toggles by name against the set read at composition. A second
                                // tap before recomposition uses the same stale expanded value.
                                expandedGroups.value = if (expanded) {
                                    expandedGroups.value - resultGroup.group.name
                                } else {
                                    expandedGroups.value + resultGroup.group.name
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(if (expanded) "⌄" else "›", style = type.titleMedium)
                        Text(resultGroup.group.name, style = type.titleMedium, color = ESColors.primary)
                        Spacer(Modifier.weight(1f))
                        Text("${resultGroup.items.size} 个文件", style = type.caption)
                    }
                    if (expanded) {
                        resultGroup.items.forEachIndexed { index, item ->
                            if (index > 0) HorizontalDivider(color = ESColors.divider, thickness = 0.5.dp)
                            FileListItem(
                                icon = Icons.BarChart,
                                title = item.fileName,
                                subtitle = "${item.description} ${formatFileSize(item.sizeBytes)}",
                                badge = "成果",
                                badgeColor = ESColors.primary,
                                trailing = {
                                    when {
                                        // Order matters. A detail containing "已生成" shows the
                                        // uploaded chip, and any text matching the first branch
                                        // wins over "上传中". Everything else reads as waiting for
                                        // upload.
                                        item.detail.contains("已上传") || item.detail.contains("已生成") ->
                                            StatusChip(text = "✅ 已上传", backgroundColor = ESColors.successContainer, contentColor = ESColors.success)
                                        item.detail.contains("上传中") ->
                                            StatusChip(text = "⬆ 上传中", backgroundColor = ESColors.primaryContainer, contentColor = ESColors.primary)
                                        else ->
                                            StatusChip(text = "待上传", backgroundColor = ESColors.warningContainer, contentColor = ESColors.warning)
                                    }
                                },
                                onClick = {
                                    when {
                                        // Only uploaded or generated items react to a tap. Other
                                        // statuses fall through the when and do nothing.
                                        item.detail.contains("已上传") || item.detail.contains("已生成") -> {
                                            operationMessage.value = "正在下载：${item.fileName}"
                                            operating.value = true
                                            progressMessage.value = "正在从云端拉取成果文件"
                                            // The token lookup and the download run off the main
                                            // thread. Compose state is only written inside
                                            // mainHandler.post, so the writes land on the UI
                                            // thread whichever thread the callbacks use.
                                            Thread {
                                                session.getValidAccessToken { authResult ->
                                                    val accessToken = authResult.accessToken
                                                    if (accessToken == null) {
                                                        mainHandler.post {
                                                            // Clearing progressMessage closes the
                                                            // non-dismissable progress dialog. It must be
                                                            // cleared on every path, or that dialog stays up for
                                                            // good.
                                                            operating.value = false
                                                            progressMessage.value = ""
                                                            operationMessage.value = "下载失败：${authResult.message}"
                                                            dialogMessage.value = authResult.message
                                                        }
                                                    } else {
                                                        cloud.downloadResult(accessToken, item.file) { result ->
                                                            mainHandler.post {
                                                                operating.value = false
                                                                progressMessage.value = ""
                                                                operationMessage.value = if (result.success) {
                                                                    "已下载成果：${result.localFile?.name ?: item.fileName}"
                                                                } else {
                                                                    "下载失败：${result.message}"
                                                                }
                                                                dialogMessage.value = if (result.success) "下载完成" else "下载失败：${result.message}"
                                                            }
                                                        }
                                                    }
                                                }
                                            }.start()
                                        }
                                    }
                                },
                                onMoreClick = {
                                    if (item.detail.contains("已生成")) {
                                        // Upload is offered only when the detail contains "已生成".
                                        // Items already marked "已上传" ignore the more button.
                                        val title = "上传“${item.fileName}”到云端"
                                        operationMessage.value = title
                                        operating.value = true
                                        progressMessage.value = "正在上传成果文件"
                                        Thread {
                                            // Same flow as the download: fetch a valid token, then
                                            // report the failure or the upload result through the
                                            // main handler.
                                            session.getValidAccessToken { authResult ->
                                                val accessToken = authResult.accessToken
                                                if (accessToken == null) {
                                                    mainHandler.post {
                                                        operating.value = false
                                                        progressMessage.value = ""
                                                        operationMessage.value = "上传失败：${authResult.message}"
                                                        dialogMessage.value = authResult.message
                                                    }
                                                } else {
                                                    cloud.uploadResult(accessToken, item.file) { result ->
                                                        mainHandler.post {
                                                            operating.value = false
                                                            progressMessage.value = ""
                                                            operationMessage.value = if (result.success) {
                                                                "已上传：${item.fileName}"
                                                            } else {
                                                                "上传失败：${result.message}"
                                                            }
                                                            dialogMessage.value = if (result.success) "上传完成" else "上传失败：${result.message}"
                                                        }
                                                    }
                                                }
                                            }
                                        }.start()
                                    }
                                },
                                onDelete = { deletingItem.value = item }
                            )
                        }
                    }
                }
            }
        }
    }

    // Visible while deletingItem is set. Confirming catches any exception from deleteLocalFile and
    // shows its message, or the exception's class name when it has none. Either way the dialog
    // closes and refreshToken is bumped, so the list reloads even after a failed delete.
    deletingItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deletingItem.value = null },
            confirmButton = {
                TextButton(onClick = {
                    operationMessage.value = runCatching {
                        "已移入回收站 ${repository.deleteLocalFile(item).originalFileName}"
                    }.getOrElse {
                        "删除失败：${it.message ?: it.javaClass.simpleName}"
                    }
                    deletingItem.value = null
                    refreshToken.value += 1
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingItem.value = null }) { Text("取消") } },
            title = { Text("删除文件") },
            text = { Text("确认将 ${item.fileName} 移入回收站？", color = ESColors.textSecondary) },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface
        )
    }

    // Has no buttons and ignores dismiss requests. It closes only when a download or upload
    // callback clears progressMessage.
    if (progressMessage.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = {
                Text("请稍候")
            },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp
                    )
                    Text(progressMessage.value, color = ESColors.textSecondary)
                }
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface
        )
    }

    // Shows the final result of a download or upload, or the auth failure message. Tapping OK or
    // dismissing clears it.
    dialogMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { dialogMessage.value = null },
            confirmButton = {
                TextButton(onClick = { dialogMessage.value = null }) {
                    Text("确定")
                }
            },
            title = {
                Text("提示")
            },
            text = {
                Text(message, color = ESColors.textSecondary)
            },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface
        )
    }
}

/**
 * Compared against the lowercased file extension, so every entry here must be lowercase and
 * written without a leading dot.
 */
private val resultExtensions = setOf("pdf", "dxf", "txt", "csv", "ply", "obj", "las", "pcd", "stl")
