package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.ui.design.ESColors
import java.time.format.DateTimeFormatter

// Draws one row for a local result file: its name, type, date and size,
// plus a preview, share, upload and delete menu.
@Suppress("FunctionName")
@Composable
private fun ResultFileRow(
    item: LocalFileItem,
    formatter: DateTimeFormatter,
    disabled: Boolean,
    onClick: () -> Unit,
    onPreview: () -> Unit,
    onShare: () -> Unit,
    onUpload: () -> Unit,
    onDelete: () -> Unit
) {
    // Menu open state is kept per row. Every action sets it back to false before running its
    // callback, so the menu never stays open after a choice.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this clickable area all the width left after the fixed 40dp menu
        // button. While disabled, both this area and the button ignore taps.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = !disabled, onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(ESColors.surfaceMuted, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Description,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ESColors.textSecondary
                )
            }
            // weight(1f) bounds the text column, so long names ellipsize instead of pushing the
            // menu button off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    item.file.nameWithoutExtension,
                    style = MaterialTheme.typography.bodySmall,
                    color = ESColors.textPrimary,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Builds e.g. "PDF · <formatted date> · <size>". The extension is uppercased, and
                // a file without one yields a line starting with " · ".
                Text(
                    "${item.file.extension.uppercase()} · ${formatter.format(item.updatedAt)} · ${formatBytes(item.sizeBytes)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = ESColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Box {
            // A 40dp circular button that only opens the menu. The row's own click is handled
            // separately above.
            Surface(
                modifier = Modifier
                    .size(40.dp)
                    .clickable(enabled = !disabled) { expanded = true },
                shape = CircleShape,
                color = ESColors.panelTint,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(1.dp, ESColors.stroke)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    EsMoreVerticalIcon(color = ESColors.textSecondary, modifier = Modifier.size(18.dp))
                }
            }
            ResultFileActionMenu(
                expanded = expanded,
                onDismiss = { expanded = false },
                actions = listOf(
                    ResultFileMenuAction("预览", Icons.Filled.Visibility) {
                        // Each action closes the menu first, then delegates.
                        expanded = false
                        onPreview()
                    },
                    ResultFileMenuAction("分享", Icons.Filled.Share) {
                        expanded = false
                        onShare()
                    },
                    ResultFileMenuAction("上传到云端", Icons.Filled.CloudUpload) {
                        expanded = false
                        onUpload()
                    },
                    ResultFileMenuAction("删除", Icons.Filled.Delete, destructive = true) {
                        expanded = false
                        onDelete()
                    }
                )
            )
        }
    }
}

/**
 * Dropdown of file actions, fixed at 134dp wide, with a rounded 12dp border drawn over the panel
 * tint.
 */
@Suppress("FunctionName")
@Composable
private fun ResultFileActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<ResultFileMenuAction>
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = ESColors.panelTint,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        modifier = Modifier
            .width(134.dp)
            .background(ESColors.panelTint, RoundedCornerShape(12.dp))
            .border(1.dp, ESColors.strokeSoft, RoundedCornerShape(12.dp))
            .padding(4.dp)
    ) {
        // A divider goes only before items after the first, so four actions get three dividers.
        actions.forEachIndexed { index, action ->
            if (index > 0) {
                HorizontalDivider(color = ESColors.strokeSoft, thickness = 1.dp)
            }
            DropdownMenuItem(
                text = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = action.icon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (action.destructive) ESColors.redBtn else ESColors.textSecondary
                        )
                        // A single line with no soft wrap, so labels longer than the menu width
                        // are cut with an ellipsis.
                        Text(
                            action.label,
                            color = if (action.destructive) ESColors.redBtn else ESColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier.weight(1f)
                        )
                    }
                },
                onClick = action.onClick,
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
            )
        }
    }
}

/**
 * Delegates size text to FormatUtils so rows share one byte format.
 */
private fun formatBytes(bytes: Long): String = FormatUtils.formatBytes(bytes)

/**
 * One line of the readiness checklist: label, displayed value and whether it passed.
 */
internal data class ChecklistRow(
    val label: String,
    val value: String,
    val success: Boolean
)

/**
 * Returns three fixed rows followed by zero or one module row. Bluetooth and sensor rows pass only
 * when connectedDevice is non-null; the storage row always passes with fixed text.
 */
internal fun runChecklist(
    session: AppSession,
    connectedDevice: String?
): List<ChecklistRow> {
    val module = session.selectedModule
    val base = listOf(
        ChecklistRow("本地存储", "1.4 GB / 15 GB", success = true),
        ChecklistRow("蓝牙连接", connectedDevice ?: "未连接", success = connectedDevice != null),
        ChecklistRow("传感器就绪", if (connectedDevice != null) "已校准" else "等待连接", success = connectedDevice != null)
    )
    // Emats and Escap show the same map cache row. Esmus reports the local file count, e.g. 3
    // files gives "3 份可用". Any other module adds nothing.
    val moduleRow = when (module) {
        is AppModule.Esmus -> listOf(
            ChecklistRow("乐谱库", "${session.localFiles.size} 份可用", success = true)
        )

        is AppModule.Emats -> listOf(
            ChecklistRow("地图缓存", "徐汇/黄浦已就绪", success = true)
        )

        is AppModule.Escap -> listOf(
            ChecklistRow("地图缓存", "徐汇/黄浦已就绪", success = true)
        )

        is AppModule.Esjmp -> listOf(
            ChecklistRow("球场校准", "中角点已锁定", success = true)
        )

        else -> emptyList()
    } as List<ChecklistRow>
    // Base rows always come first, and the module row is last.
    return base + moduleRow
}
