package cn.ixvotra.app.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.ixvotra.app.data.cloud.CloudSyncState
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.TrashFileItem
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.project.ProjectPayloadSummary
import java.time.format.DateTimeFormatter

/** 本地文件卡片。 */
@Composable
private fun LocalFileCard(
    item: LocalFileItem,
    summary: ProjectPayloadSummary,
    moduleId: String,
    state: CloudSyncState,
    formatter: DateTimeFormatter,
    isHidden: Boolean,
    onOpenModule: () -> Unit,
    onOpenPointCloud: () -> Unit,
    onUpload: () -> Unit,
    onPreview: () -> Unit,
    onShare: () -> Unit,
    onExtra: () -> Unit,
    onDelete: () -> Unit,
) {
    // 单击按文件类型打开（点云、模块或预览），长按弹出文件操作菜单。
    var menuExpanded by remember { mutableStateOf(false) }
    // Keyed on every value the lambda reads, so FileListRow gets the same click lambda across
    // recompositions until one of them changes.
    val openAction = remember(item, moduleId, onOpenModule, onOpenPointCloud, onPreview) {
        {
            // Order decides the target: a point-cloud file opens the point-cloud view even when
            // moduleId names a known sub-module. Preview is the fallback when neither matches.
            when {
                isPointCloudFile(item) -> onOpenPointCloud()
                ModuleCatalog.findSubModule(moduleId) != null -> onOpenModule()
                else -> onPreview()
            }
        }
    }
    FileListRow(
        title = fileDisplayTitle(item, summary),
        subtitle = localFileSubtitle(item, summary, formatter),
        isVisible = !isHidden,
        onClick = openAction,
        onLongClick = { menuExpanded = true },
    ) {
        // Every action closes the menu before running its callback, so the menu is not left open
        // over whatever the callback shows or removes. Each wrapper is remembered per callback.
        FileActionMenu(
            isExpanded = menuExpanded,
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
                FileMenuAction("删除", Icons.Filled.Delete, onClick = remember(onDelete) {
                    { menuExpanded = false; onDelete() }
                }, danger = true),
            ),
        )
    }
}

/** 回收站文件卡片。 */
@Composable
private fun TrashFileCard(
    item: TrashFileItem,
    formatter: DateTimeFormatter,
    isHidden: Boolean,
    onRestore: () -> Unit,
    onDeletePermanently: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Unlike a local card, a single tap restores at once. Permanent deletion is reachable only
    // through the long-press menu. The title drops a trailing ".json" only when present, e.g.
    // "a.json" becomes "a".
    FileListRow(
        title = item.originalFileName.removeSuffix(".json"),
        subtitle = "${item.originalCategory} · 删除时间 ${formatter.format(item.deletedAt)}",
        isVisible = !isHidden,
        onClick = onRestore,
        onLongClick = { menuExpanded = true },
    ) {
        FileActionMenu(
            isExpanded = menuExpanded,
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
