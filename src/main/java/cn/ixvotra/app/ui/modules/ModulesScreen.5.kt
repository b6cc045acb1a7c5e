package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.ui.design.ESColors

private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Closes the menu before running the action, so the menu is already closed even if the action
 * throws.
 */
private fun dismissMenuAndRun(onAction: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuOpen(menuExpanded, false)
    onAction()
}

@Composable
private fun ResultFileActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<ResultFileMenuAction>
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(188.dp),
        shape = RoundedCornerShape(18.dp),
        containerColor = ESColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp
    ) {
        actions.forEach { action ->
            DropdownMenuItem(
                text = { ResultFileActionText(action) },
                onClick = action.onClick,
                leadingIcon = { ResultFileActionIcon(action) }
            )
        }
    }
}

@Composable
private fun ResultsEmptyState(searching: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = if (searching) Icons.Outlined.Search else Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = ESColors.textSecondary
        )
        Text(
            text = if (searching) "没有找到匹配的成果文件" else "暂无成果文件",
            color = ESColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Files matching no module group are collected in a trailing "other" group.
private fun groupResultFiles(
    files: List<LocalFileItem>,
    searchText: String
): List<ResultGroup> {
    val keyword = searchText.trim()
    // A blank or whitespace-only search keeps every file. Otherwise the trimmed keyword can match
    // the file name or the extension, ignoring case.
    val filtered = files.filter { file ->
        keyword.isBlank() || file.fileName.contains(keyword, ignoreCase = true) || file.file.extension.contains(keyword, ignoreCase = true)
    }
    // Each group filters the whole list on its own, so one file can show up in several groups.
    // Groups with no files are dropped, which keeps the catalog order but skips empty entries.
    val grouped = ModuleCatalog.groups.mapNotNull { group ->
        val groupFiles = filtered.filter { file ->
            when {
                // The point-cloud group also takes files by category or extension, even when the
                // name mentions no group.
                group.key == "point-cloud" && file.isPointCloudFile() -> true
                file.fileName.contains(group.name, ignoreCase = true) -> true
                group.subModules.any { file.fileName.contains(it.name, ignoreCase = true) } -> true
                else -> false
            }
        }
        if (groupFiles.isEmpty()) null else ResultGroup(group, groupFiles)
    }.toMutableList()
    // Matching is by id, so a file whose id is already in a group never lands in "other".
    val assigned = grouped.flatMap { group -> group.files.map { it.id } }.toSet()
    val remaining = filtered.filter { it.id !in assigned }
    if (remaining.isNotEmpty()) {
        grouped += ResultGroup(
            ModuleGroup("other", "其它", "其", Color.Gray, emptyList()),
            remaining
        )
    }
    return grouped
}

/**
 * Uses 1024-based units with one decimal, e.g. 1536 gives "1.5 KB". The decimal separator follows
 * the default locale.
 */
private fun formatBytes(bytes: Long): String {
    return when {
        bytes >= 1024L * 1024L -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
        bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

private fun LocalFileItem.isPointCloudFile(): Boolean {
    // The extension is lowercased, so "PLY" matches too.
    return category == "点云" || file.extension.lowercase() in setOf("ply", "obj", "las", "pcd", "stl")
}
