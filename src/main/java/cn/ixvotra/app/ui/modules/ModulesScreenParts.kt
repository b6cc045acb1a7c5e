/*
 * Builds parts of the modules screen: the module list for one catalog group with a round back
 * button, a row and dropdown menu for each local result file, and the file actions those menu
 * entries can start. The file actions report through MutableState holders that the caller owns.
 * dialogMessage receives errors and outcomes, while busy, statusMessage and progressMessage track
 * an upload in progress. An upload reads the file and calls the cloud service on a new thread,
 * then posts every state change back through the given Handler. Small extension functions read and
 * write those holders by their value.
 */
package cn.ixvotra.app.ui.modules

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.LocalFilePreviewBuilder
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.ui.design.ESColors
import java.time.format.DateTimeFormatter

/**
 * Each of these helpers only reads or assigns MutableState.value, so calling one from composition
 * or from a click handler has the same effect as touching value directly.
 */
internal fun MutableState<String>.readFilterText(): String = value

internal fun MutableState<Boolean>.readFlag(): Boolean = value

internal fun MutableState<Boolean>.writeFlag(next: Boolean) {
    value = next
}

private fun MutableState<Int>.readIndex(): Int = value

private fun MutableState<Int>.writeIndex(next: Int) {
    value = next
}

private fun MutableState<LocalFileItem?>.readSelectedFile(): LocalFileItem? = value

internal fun MutableState<String>.readStatusMessage(): String = value

internal fun MutableState<Boolean>.readBusy(): Boolean = value

private fun MutableState<Boolean>.writeBusy(next: Boolean) {
    value = next
}

private fun MutableState<String>.readProgressMessage(): String = value

private fun MutableState<String>.readDialogMessage(): String = value

/**
 * The `in String` projection lets this setter accept a holder typed for a supertype of String,
 * such as MutableState<String?>, which is how uploadResultFile can pass its dialog holder through.
 */
private fun MutableState<in String>.writeDialogMessage(next: String) {
    value = next
}

private fun MutableState<String>.writeStatusMessage(next: String) {
    value = next
}

private fun MutableState<String>.writeProgressMessage(next: String) {
    value = next
}

internal fun MutableState<Set<String>>.readSelectedKeys(): Set<String> = value

internal fun previewResultFile(
    context: Context,
    dialogMessage: MutableState<String>,
    file: LocalFileItem
) {
    // A failure to open the file becomes a message in dialogMessage and is not rethrown.
    runCatching { openResultFile(context, file.file) }
        .onFailure { error ->
            dialogMessage.writeDialogMessage("打开失败：${error.userFacingErrorMessage()}")
        }
}

// Shows the file's preview text (project summary, DXF or point-cloud statistics, PDF facts or the
// first lines of text) in the dialog.
internal fun showResultFileInfo(
    context: Context,
    dialogMessage: MutableState<String?>,
    file: LocalFileItem
) {
    // A new repository is built on each call. The project summary is read eagerly, but the text
    // preview is passed as a lambda, so the file's text is read only if LocalFilePreviewBuilder
    // invokes it.
    val repository = ProjectRepository(context)
    dialogMessage.value = LocalFilePreviewBuilder.build(file, repository.readProjectSummary(file.file)) {
        repository.previewLocalText(file)
    }
}

/**
 * Reports every outcome through dialogMessage rather than by returning or throwing. busy is set to
 * true before the worker thread starts, and the posted callback is the only place that sets it
 * back to false.
 */
internal fun uploadResultFile(
    authService: AuthService,
    dialogMessage: MutableState<in String>,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    progressMessage: MutableState<String>,
    mainHandler: Handler,
    cloudFileService: CloudFileService,
    file: LocalFileItem
) {
    // The token is checked on the calling thread. A null or blank token stops the call here with a
    // login prompt, and busy and the progress text are left unchanged.
    val token = authService.currentToken()
    if (token.isNullOrBlank()) {
        dialogMessage.writeDialogMessage("请先在“我的”页面登录")
        return
    }
    // State is set in this order before the thread starts: busy first, then statusMessage is
    // cleared, then a progress line is written that names the file.
    busy.writeBusy(true)
    statusMessage.writeStatusMessage("")
    progressMessage.writeProgressMessage("正在上传 ${file.fileName}...")
    // Upload runs off the main thread; the outcome is reported back through the handler.
    Thread {
        // readBytes is inside runCatching, so a read failure (for example, the file was deleted
        // after it was listed) is reported the same way as a failed upload. The whole file is held
        // in memory for the request.
        val result = runCatching {
            // The local category is sent as the cloud folder. The success text uses the filename
            // returned by the service, or falls back to file.fileName when the service returns
            // null or its filename is null.
            cloudFileService.uploadFile(
                fileName = file.fileName,
                bytes = file.file.readBytes(),
                token = token,
                folder = file.category
            ).let { "已上传 ${it?.filename ?: file.fileName}" }
        }
        // Every state write after the upload happens inside this posted block, on the handler's
        // thread. The progress text is cleared and busy is reset before the dialog message is set.
        mainHandler.post {
            progressMessage.writeProgressMessage("")
            busy.writeBusy(false)
            // On failure, logoutIfAuthExpired decides which message is shown: the re-login text
            // when it returns true, otherwise the upload-failure text with the user-facing error.
            // On success, the text built above is shown, and orEmpty keeps the value non-null.
            dialogMessage.writeDialogMessage(
                result.exceptionOrNull()?.let { error ->
                    if (authService.logoutIfAuthExpired(error)) {
                        "登录状态已失效，请重新登录"
                    } else {
                        "上传失败：${error.userFacingErrorMessage()}"
                    }
                } ?: result.getOrNull().orEmpty()
            )
        }
    }.start()
}

@Composable
internal fun ModuleListScreen(
    groupKey: String,
    onModuleSelect: (String) -> Unit,
    onBack: () -> Unit
) {
    // The first group whose key equals groupKey is used. If no group matches, the composable
    // returns before emitting anything, so the screen stays blank.
    val group = ModuleCatalog.groups.firstOrNull { it.key == groupKey } ?: return
    // The list holds exactly two items, the header and one ModuleSection, and has 28dp of bottom
    // padding so the last row is not flush with the screen edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background),
        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item { IosModuleListHeader(title = group.name, onBack = onBack) }
        // iosListStyle = true asks ModuleSection for the list layout that matches this header.
        // Module taps are forwarded unchanged to onModuleSelect.
        item { ModuleSection(group = group, onOpenModule = onModuleSelect, iosListStyle = true) }
    }
}

@Composable
internal fun IosModuleListHeader(title: String, onBack: () -> Unit) {
    // The box is 86dp tall and centers the title. The back button is placed separately at the
    // start edge, so the title's position does not depend on the button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp),
        contentAlignment = Alignment.Center
    ) {
        // The whole 54dp circle is the click target for onBack, starting 20dp from the start edge.
        // The 14dp icon padding leaves a 26dp arrow inside it.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 20.dp)
                .size(54.dp)
                .clickable(onClick = onBack),
            shape = CircleShape,
            color = ESColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                tint = ESColors.textPrimary,
                modifier = Modifier.padding(14.dp)
            )
        }
        // The title has equal 70dp padding on both sides, which keeps it centered on the full
        // width rather than in the space beside the button. Long titles are cut to one line with
        // an ellipsis.
        Text(
            text = title,
            color = ESColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 70.dp)
        )
    }
}

// Draws one row for a local result file: its name, type, date and size,
// plus a preview, share, upload and delete menu.
@Suppress("FunctionName")
@Composable
internal fun ResultFileRow(
    item: LocalFileItem,
    formatter: DateTimeFormatter,
    disabled: Boolean,
    onClick: () -> Unit,
    onPreview: () -> Unit,
    onShare: () -> Unit,
    onUpload: () -> Unit,
    onDelete: () -> Unit
) {
    // expanded is remembered per row and controls only this row's dropdown. Each menu action sets
    // it to false before running its callback, so the menu closes even if the callback opens a
    // dialog or throws.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon, name and details area takes the remaining width and calls onClick. When
        // disabled is true, both this area and the menu button ignore taps.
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
                // The subtitle joins the upper-cased extension, the formatted update time and
                // formatBytes of the size. For example, a .dxf file gives "DXF · <time> · <size>".
                // A file with no extension gives an empty first part.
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
            // Four actions are passed in a fixed order, with only Delete marked destructive.
            ResultFileActionMenu(
                expanded = expanded,
                onDismiss = { expanded = false },
                actions = listOf(
                    ResultFileMenuAction("预览", Icons.Filled.Visibility) {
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
        // A divider is drawn before every item except the first, so n actions get n - 1 dividers;
        // the four actions here get three.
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
                        // For a destructive action, both the icon and the label use redBtn. Every
                        // other action uses textSecondary.
                        Icon(
                            imageVector = action.icon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (action.destructive) ESColors.redBtn else ESColors.textSecondary
                        )
                        // The label is kept on one line (softWrap false, ellipsis), because the
                        // menu has a fixed 134dp width and each item is 32dp tall.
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

@Composable
private fun EsMoreVerticalIcon(color: Color, modifier: Modifier = Modifier) {
    // The content description gives the otherwise unlabeled round menu button a spoken label for
    // accessibility services.
    Icon(Icons.Filled.MoreVert, contentDescription = "更多", modifier = modifier, tint = color)
}
