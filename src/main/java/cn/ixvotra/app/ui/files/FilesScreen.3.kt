package cn.ixvotra.app.ui.files

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.ui.design.ESColors

@Composable
private fun CloudFileCard(
    file: CloudFile,
    downloaded: Boolean,
    onDownload: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    // Menu state is remembered per card, so opening one card's menu leaves the others closed.
    var menuExpanded by remember { mutableStateOf(false) }
    // Only a trailing ".json" is dropped, so "plan.json" shows as "plan". A blank folder becomes
    // the root label and so is never filtered out; only a blank module or size is skipped.
    FileListRow(
        file.filename.removeSuffix(".json"),
        // Module, folder (or root) and size, skipping blank parts
        listOf(file.module, file.folder.ifBlank { "根目录" }, ProjectRepository.formatFileSize(file.fileSize))
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        !downloaded,
        onDownload,
        { menuExpanded = true }
    ) {
        // Each action closes the menu before running its callback, because FileActionMenu never
        // closes itself on a click.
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
private fun FileActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<FileMenuAction>
) {
    // Tonal elevation is zero, so only the shadow sets the menu apart from the screen.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(172.dp),
        shape = RoundedCornerShape(12.dp),
        containerColor = ESColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp
    ) {
        // Items keep list order, and a disabled action is still shown but cannot be clicked.
        actions.forEach { action ->
            DropdownMenuItem(
                text = { Text(action.title) },
                onClick = action.onClick,
                leadingIcon = { Icon(action.icon, null, modifier = Modifier.size(18.dp)) },
                enabled = action.enabled
            )
        }
    }
}
