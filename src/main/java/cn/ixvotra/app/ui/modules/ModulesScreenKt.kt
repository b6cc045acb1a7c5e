package cn.ixvotra.app.ui.modules

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.ui.design.ESColors
import java.time.format.DateTimeFormatter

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

internal fun MutableState<String>.readResultMessage(): String = value

internal fun MutableState<Boolean>.readBusy(): Boolean = value

private fun MutableState<Boolean>.writeBusy(next: Boolean) {
    value = next
}

private fun MutableState<String>.readUploadStatus(): String = value

private fun MutableState<String>.readErrorMessage(): String = value

internal fun MutableState<Set<String>>.readSelectedKeys(): Set<String> = value

internal fun previewResultFile(
    context: Context,
    uploadMessage: MutableState<String>,
    file: LocalFileItem
) {
    // A failure to open the file becomes a message in uploadMessage and is not rethrown.
    runCatching { openResultFile(context, file.file) }
        .onFailure { error ->
            uploadMessage.writeErrorMessage("打开失败：${error.userFacingErrorMessage()}")
        }
}

internal fun uploadResultFile(
    authService: AuthService,
    resultMessage: MutableState<String>,
    busy: MutableState<Boolean>,
    uploadMessage: MutableState<String>,
    uploadStatus: MutableState<String>,
    mainHandler: Handler,
    cloudFileService: CloudFileService,
    file: LocalFileItem
) {
    val token = authService.currentToken()
    // A null or blank token returns before busy or the status text are touched, so no upload state
    // is left behind.
    if (token.isNullOrBlank()) {
        resultMessage.writeErrorMessage("请先在“我的”页面登录")
        return
    }
    busy.writeBusy(true)
    uploadMessage.writeResultMessage("")
    uploadStatus.writeUploadStatus("正在上传 ${file.fileName}...")
    // Upload runs off the main thread; the outcome is reported back through the handler.
    Thread {
        // runCatching wraps both reading the file and the upload, so any failure ends up in result
        // and is reported below instead of killing the worker thread.
        val result = runCatching {
            cloudFileService.uploadFile(
                fileName = file.fileName,
                content = file.file.readBytes(),
                token = token,
                category = file.category
            ).let { "已上传 ${it?.filename ?: file.fileName}" }
        }
        // Results are applied through mainHandler, so the state writes run on the handler's thread
        // once the upload has finished.
        mainHandler.post {
            // The status is cleared and busy is reset on both success and failure.
            uploadStatus.writeUploadStatus("")
            busy.writeBusy(false)
            resultMessage.writeErrorMessage(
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

private fun LazyListScope.resultsManagementItems(
    groups: List<ResultGroup>,
    title: MutableState<String>,
    resultMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    uploadStatus: MutableState<String>,
    resultDateFormatter: DateTimeFormatter,
    onModuleSelect: (String) -> Unit,
    projectRepository: ProjectRepository,
    context: Context,
    authService: AuthService,
    mainHandler: Handler,
    previewFile: MutableState<LocalFileItem?>,
    selectionMode: MutableState<Boolean>,
    uploadMessage: MutableState<String>,
    cloudFileService: CloudFileService,
    selectedKeys: MutableState<Set<String>>
) {
    item { ResultsManagementTitle() }
    item { ModuleHeader(title = title.value) }
    // The message row is added only while the text is non-blank.
    if (resultMessage.readResultMessage().isNotBlank()) {
        item { InfoText(resultMessage) }
    }
    // With no groups, only the empty text is shown, without the headers or group items.
    if (groups.isEmpty()) {
        item { EmptyText(title.value) }
    } else {
        item {
            ResultsManagementHeaders(
                errorMessage = errorMessage,
                allResults = groups,
                uploadStatus = uploadStatus
            )
        }
        groups.forEach { group ->
            item(key = "result-${group.group.name}") {
                ResultModuleGroup(
                    group = group,
                    resultDateFormatter = resultDateFormatter,
                    onModuleSelect = onModuleSelect,
                    projectRepository = projectRepository,
                    context = context,
                    authService = authService,
                    mainHandler = mainHandler,
                    errorMessage = errorMessage,
                    previewFile = previewFile,
                    busy = selectionMode,
                    resultMessage = resultMessage,
                    uploadMessage = uploadMessage,
                    cloudFileService = cloudFileService,
                    selectedKeys = selectedKeys
                )
            }
        }
    }
}

@Composable
private fun ModuleListScreen(
    groupKey: String,
    onModuleSelect: (String) -> Unit,
    onBack: () -> Unit
) {
    // An unknown groupKey renders nothing at all.
    val group = ModuleCatalog.groups.firstOrNull { it.key == groupKey } ?: return
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background),
        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item { IosModuleListHeader(title = group.title, onBack = onBack) }
        item { ModuleGroupCard(group = group, onModuleSelect = onModuleSelect) }
    }
}

@Composable
internal fun IosModuleListHeader(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp),
        contentAlignment = Alignment.Center
    ) {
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
            // With 14dp padding inside the 54dp circle, the icon draws at 54 - 2 × 14 = 26dp.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                tint = ESColors.textPrimary,
                modifier = Modifier.padding(14.dp)
            )
        }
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
