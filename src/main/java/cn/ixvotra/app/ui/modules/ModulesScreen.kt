/*
 * Shows either a list of one module group's sub-modules or a results-management view of local
 * result files, and ModulesScreen picks between them by whether a group key is given. In the
 * results view, ProjectRepository lists local files, which are kept by category or extension and
 * then sorted by groupResultFiles into module groups by name matching. Each group's item and the
 * dialogs share the same MutableState objects: setting deletingItem, progressMessage or
 * dialogMessage opens a dialog, and bumping reloadCount reloads the list. The share and open
 * helpers pass files to other apps as FileProvider content URIs, with a MIME type taken from the
 * extension.
 */
package cn.ixvotra.app.ui.modules

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.ixvotra.app.data.auth.AuthJsonParser
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESModuleIcon
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSearchBar
import cn.ixvotra.app.ui.design.ESSegmentedControl
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.extension

/**
 * Compared against the lowercased file extension, so every entry here must be lowercase and
 * written without a leading dot. "json" lets saved projects in, which open their module.
 */
private val resultExtensions = setOf(
    "pdf", "dxf", "txt", "csv", "json",
    "ply", "obj", "las", "pcd", "stl"
)

/**
 * Offers the file to any app that accepts ACTION_SEND for its MIME type, always through a chooser
 * titled chooserTitle.
 */
internal fun shareResultFile(context: Context, file: File, chooserTitle: String = "分享成果") {
    // The authority must match the FileProvider declared for this package. getUriForFile throws
    // IllegalArgumentException when the file lies outside the provider's configured paths, and
    // this function does not catch it.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = file.shareMimeType()
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without the read grant, the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

/**
 * Opens the file in an external viewer chosen by MIME type. If no app handles that type,
 * startActivity throws ActivityNotFoundException to the caller.
 */
internal fun openResultFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // Data and type are set together because setData clears the type and setType clears the
        // data.
        setDataAndType(uri, file.shareMimeType())
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
}

// Point-cloud and mesh formats fall back to a generic binary type.
private fun File.shareMimeType(): String = when (extension.lowercase()) {
    "pdf" -> "application/pdf"
    "dxf" -> "application/dxf"
    "txt" -> "text/plain"
    "csv" -> "text/csv"
    "json" -> "application/json"
    else -> "application/octet-stream"
}

/**
 * Prefers the text AuthJsonParser.message extracts from the raw message. If that is blank it uses
 * the raw message, and if that is blank too it uses the class name. So an exception with a null
 * message shows as, for example, "IOException".
 */
internal fun Throwable.userFacingErrorMessage(): String {
    val raw = message.orEmpty()
    return AuthJsonParser.message(raw).ifBlank { raw.ifBlank { javaClass.simpleName } }
}

/**
 * A blank group key counts as no key. The default onProjectClick drops its first argument and
 * opens the module by key, and onBack reaches only the module list.
 */
@Composable
fun ModulesScreen(
    initialGroupKey: String? = null,
    onModuleClick: (String) -> Unit,
    onProjectClick: (String, String) -> Unit = { _, moduleKey -> onModuleClick(moduleKey) },
    onBack: () -> Unit = {}
) {
    // Without a category the results management screen is shown instead of a module list.
    if (initialGroupKey.isNullOrBlank()) {
        ResultsManagementScreen(onProjectClick)
    } else {
        ModuleListScreen(initialGroupKey, onModuleClick, onBack)
    }
}

/**
 * Adds two lazy items per catalog group, a title and a section, keyed by the group key. LazyColumn
 * rejects duplicate keys, so every group key in ModuleCatalog must be distinct.
 */
@Composable
private fun ResultsModuleCatalogScreen(onOpenModule: (String) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(ESColors.background),
        contentPadding = PaddingValues(16.dp, 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ModuleCatalog.groups.forEach { group ->
            item(key = "group-title-${group.key}") { ResultsModuleCatalogTitle(group).invoke(this) }
            item(key = "group-list-${group.key}") { ResultsModuleCatalogSection(group, onOpenModule).invoke(this) }
        }
    }
}

/**
 * Lists result files grouped by project, lets the user expand groups, open, preview, share and
 * upload files and move files to the recycle bin. Network work runs on a background
 * thread, and every state change it makes is posted back to the main looper.
 */
@Composable
private fun ResultsManagementScreen(onOpenProject: (String, String) -> Unit) {
    val context = LocalContext.current
    // remember keeps one service instance across recompositions, not one per frame.
    val authService = remember { AuthService(context) }
    val cloudService = remember { CloudFileService() }
    // Background work posts its state changes through this handler so the Compose states are only
    // written on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val query = remember { mutableStateOf("") }
    val resultGrouped = remember { mutableStateOf(false) }
    // Only ever incremented; each change rebuilds the repository and re-reads the files.
    val reloadCount = remember { mutableStateOf(0) }
    // Non-null means the delete confirmation dialog is showing for that item.
    val deletingItem = remember { mutableStateOf<LocalFileItem?>(null) }
    val operationMessage = remember { mutableStateOf("") }
    val operating = remember { mutableStateOf(false) }
    // While this is non-blank, a progress dialog is shown that the user cannot dismiss.
    val progressMessage = remember { mutableStateOf("") }
    // Non-null means a message dialog is open; closing it sets the value back to null.
    val dialogMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on reloadCount, so bumping the count after a delete builds a fresh repository and
    // reloads the file list below.
    val repository = remember(reloadCount.value) { ProjectRepository(context) }
    // Re-read only when reloadCount changes, so files written elsewhere stay hidden until the next
    // reload. A file qualifies by the "成果" category or by any extension in resultExtensions.
    val files = remember(reloadCount.value) {
        repository.listLocalFiles().filter {
            it.category == "成果" || it.file.extension.lowercase() in resultExtensions
        }
    }
    // Regrouped on every query change. The files list changes identity only on a reload.
    val groups = remember(files, query.value) { groupResultFiles(files, query.value) }
    // The grouped view starts with every group expanded.
    val expandedGroups = remember(groups, resultGrouped.value) {
        // Holds group names, not keys. Because it is keyed on groups, typing in the search box
        // rebuilds it and resets any expansion the user made. The flat view starts with nothing
        // expanded.
        mutableStateOf(if (resultGrouped.value) groups.map { it.group.name }.toSet() else emptySet<String>())
    }
    // True while every group is expanded, as in the grouped view at the start; ExpandAllRow
    // flips it and expands or collapses every group to match.
    val allExpanded = remember(groups, resultGrouped.value) { mutableStateOf(resultGrouped.value) }
    // withZone supplies the system zone, which this pattern needs to format an Instant because the
    // pattern has no zone of its own.
    val formatter = remember { DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // Each keystroke updates query, which regroups the files.
            ESSearchBar(
                value = query.value,
                placeholder = "搜索成果文件",
                onValueChange = { query.value = it }
            )
        }
        item {
            // The selection is kept as a Boolean. The chosen label is mapped back by string
            // comparison, so the literal labels here and in selected must stay identical.
            ESSegmentedControl(
                items = listOf("按项目分组", "全部成果文件"),
                selected = if (resultGrouped.value) "按项目分组" else "全部成果文件",
                label = { it },
                onSelect = { resultGrouped.value = it == "按项目分组" }
            )
        }
        item {
            // Any status containing "失败" or "错误" turns the warning color. For example "删除失败：…"
            // from the delete dialog shows in warning color, while "已移入回收站 …" does not.
            Text(
                text = operationMessage.value.ifBlank { "点击右上角 ⬆ 上传成果文件到云端。" },
                style = MaterialTheme.typography.bodySmall,
                color = if (operationMessage.value.contains("失败") || operationMessage.value.contains("错误")) ESColors.warning else ESColors.textSecondary
            )
        }

        if (groups.isEmpty()) {
            // Receives the query state itself, not its current value.
            item { ResultsManagementEmptyItem(query).invoke(this) }
        } else {
            // Shares the same expandedGroups and allExpanded states the group items read.
            item { with(ExpandAllRow(expandedGroups, groups, allExpanded)) { invoke() } }
            // Items have no key, so they are identified by position. Every group receives the same
            // shared states, so an upload or delete started in one group shows its progress and
            // result for the whole screen.
            items(groups) { resultGroup ->
                ResultsManagementItem(
                    resultGroup, formatter, onOpenProject, repository, context, authService, mainHandler, expandedGroups,
                    operating, dialogMessage, operationMessage, progressMessage, cloudService, deletingItem
                ).invoke(this)
            }
        }
    }

    // Visible while deletingItem is set. Confirming catches any exception from deleteLocalFile and
    // shows its message, or the exception's class name when it has none. Either way the dialog
    // closes and reloadCount is bumped, so the list reloads even after a failed delete.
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
                    reloadCount.value += 1
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingItem.value = null }) { Text("取消") } },
            title = { Text("删除文件") },
            text = { Text("确认将 ${item.fileName} 移入回收站？", color = ESColors.textSecondary) },
            shape = RoundedCornerShape(ESRadius.card),
            containerColor = ESColors.surface
        )
    }

    // Neither a dismiss action nor buttons are provided, so the dialog stays until whoever set
    // progressMessage sets it blank again.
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

    // Both tapping outside and "确定" clear the message, which closes the dialog.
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

// A grouped section of sub-modules, each drawn as a tappable row with dividers between them.
@Composable
fun ModuleSection(group: ModuleGroup, onOpenModule: (String) -> Unit, iosListStyle: Boolean = false) {
    // The list style drops the rounded corners and the border so rows run edge to edge.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = if (iosListStyle) RoundedCornerShape(0.dp) else RoundedCornerShape(ESRadius.card),
        color = ESColors.surface,
        border = if (iosListStyle) null else BorderStroke(1.dp, ESColors.stroke),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier) {
            group.subModules.forEachIndexed { index, module ->
                ModuleRow(group, module, onOpenModule, iosListStyle)
                // A divider goes only between rows, never after the last one. An empty subModules
                // list draws an empty surface.
                if (index < group.subModules.lastIndex) {
                    // In list style the 80dp inset is the row padding 24 plus the 34dp icon plus
                    // the 22dp gap, so the divider starts under the text.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = if (iosListStyle) 80.dp else 62.dp),
                        color = ESColors.stroke
                    )
                }
            }
        }
    }
}

@Composable
private fun ModuleRow(group: ModuleGroup, module: SubModule, onOpenModule: (String) -> Unit, iosListStyle: Boolean = false) {
    // The whole row is the click target and passes the sub-module key, not its name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenModule(module.key) }
            .padding(horizontal = if (iosListStyle) 24.dp else 14.dp, vertical = if (iosListStyle) 15.dp else 11.dp),
        horizontalArrangement = Arrangement.spacedBy(if (iosListStyle) 22.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // List style draws a bare tinted icon. The other style wraps the icon in ESModuleIcon at
        // 38dp.
        if (iosListStyle) {
            Icon(
                imageVector = ESIcons.subModuleIcon(module.key, group.key),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = ESColors.moduleAccent(group.key)
            )
        } else {
            ESModuleIcon(ESIcons.subModuleIcon(module.key, group.key), ESColors.moduleAccent(group.key), modifier = Modifier.size(38.dp))
        }
        // weight(1f) gives the text all the width left over, which keeps the arrow pinned at the
        // end. Both lines are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                module.name,
                style = if (iosListStyle) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
                fontWeight = if (iosListStyle) FontWeight.SemiBold else FontWeight.Normal,
                color = ESColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                module.description,
                style = MaterialTheme.typography.bodySmall,
                color = ESColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, modifier = Modifier.size(22.dp), tint = ESColors.textTertiary)
    }
}

// One collapsible section of results: a clickable header row for the module and,
// when expanded, a row for each of its files.
@Composable
internal fun ResultModuleSection(
    resultGroup: ResultGroup,
    expanded: Boolean,
    formatter: DateTimeFormatter,
    loading: Boolean,
    onOpenFile: (LocalFileItem) -> Unit,
    onPreviewFile: (LocalFileItem) -> Unit,
    onShareFile: (LocalFileItem) -> Unit,
    onUploadFile: (LocalFileItem) -> Unit,
    onDeleteFile: (LocalFileItem) -> Unit,
    onClick: () -> Unit,
) {
    // The header is always drawn, and the file list only while expanded is true. Toggling is left
    // to onClick.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = ESColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    ESIcons.groupIcon(resultGroup.group.key),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ESColors.moduleAccent(resultGroup.group.key),
                )
                Text(
                    resultGroup.group.name,
                    modifier = Modifier.weight(1f),
                    color = ESColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The count badge shows every file in the group. The 999dp radius turns its
                // background into a pill at any width.
                Text(
                    resultGroup.files.size.toString(),
                    modifier = Modifier
                        .background(ESColors.surfaceMuted, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = ESColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Shows a down arrow when expanded and a right arrow when collapsed.
                Icon(
                    if (expanded) Icons.Outlined.ExpandMore else Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ESColors.textSecondary,
                )
            }
        }

        if (expanded) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = ESColors.surface,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp,
            ) {
                Column {
                    // Each row gets lambdas already bound to its own item, so the callbacks above
                    // are called with the right file. The same loading flag goes to every row.
                    resultGroup.files.forEachIndexed { index, item ->
                        ResultFileRow(
                            item,
                            formatter,
                            loading,
                            { onOpenFile(item) },
                            { onPreviewFile(item) },
                            { onShareFile(item) },
                            { onUploadFile(item) },
                            { onDeleteFile(item) },
                        )
                        // Dividers go only between file rows, inset 48dp from the start.
                        if (index < resultGroup.files.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 48.dp),
                                color = ESColors.stroke,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Menu open state is read and written only through these helpers.
 */
private fun isMenuOpen(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The menu is closed before the action runs, so it is already closed if the action opens a dialog
 * or throws.
 */
private fun dismissMenuAndRun(onAction: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuOpen(menuExpanded, false)
    onAction()
}

@Composable
internal fun ResultsEmptyState(searching: Boolean) {
    // searching picks both the icon and the text: a search icon with "no match" text, or a
    // document icon with "no result files" text.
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
    // The keyword is trimmed, and a blank keyword keeps every file. A file matches on its name or
    // its extension, ignoring case, so "PDF" matches "plan.pdf".
    val keyword = searchText.trim()
    val filtered = files.filter { file ->
        keyword.isBlank() || file.fileName.contains(keyword, ignoreCase = true) || file.file.extension.contains(keyword, ignoreCase = true)
    }
    // Groups follow catalog order, and each group filters the whole list on its own. One file can
    // therefore appear in several groups, for example a .ply file whose name also contains another
    // group's name.
    val grouped = ModuleCatalog.groups.mapNotNull { group ->
        val groupFiles = filtered.filter { file ->
            when {
                // Files in the "point-cloud" group are matched by type rather than by name.
                group.key == "point-cloud" && file.isPointCloudFile() -> true
                file.fileName.contains(group.name, ignoreCase = true) -> true
                // A file also matches when its name contains any sub-module name of the group.
                group.subModules.any { file.fileName.contains(it.name, ignoreCase = true) } -> true
                else -> false
            }
        }
        // Groups with no matching files are left out.
        if (groupFiles.isEmpty()) null else ResultGroup(group, groupFiles)
    }.toMutableList()
    // Leftovers are found by id, so files sharing an id would be treated as one.
    val assigned = grouped.flatMap { group -> group.files.map { it.id } }.toSet()
    val remaining = filtered.filter { it.id !in assigned }
    if (remaining.isNotEmpty()) {
        // The catch-all group has key "other", is gray and has no sub-modules. It is appended only
        // when some file matched no group.
        grouped += ResultGroup(
            ModuleGroup("other", "其它", "其", Color.Gray, emptyList()),
            remaining
        )
    }
    return grouped
}

/**
 * Uses 1024-based steps with one decimal. 512 gives "512 B", 1536 gives "1.5 KB", and 1048576
 * gives "1.0 MB". String.format uses the default locale, so the decimal separator can be a comma.
 * Negative values fall to the bytes branch.
 */
internal fun formatBytes(bytes: Long): String {
    return when {
        bytes >= 1024L * 1024L -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
        bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

/**
 * True for the "点云" category or a point-cloud or mesh extension, ignoring case. All five
 * extensions are also in resultExtensions, so these files pass the result filter as well.
 */
internal fun LocalFileItem.isPointCloudFile(): Boolean {
    return category == "点云" || file.extension.lowercase() in setOf("ply", "obj", "las", "pcd", "stl")
}
