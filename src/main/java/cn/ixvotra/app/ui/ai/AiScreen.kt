/*
 * Runs the AI chat. Typed text goes first to the local tools, which may answer on the device and
 * propose a pending action. Any other text goes to a worker thread, which authorizes the request
 * and streams the remote reply into the shared messages list. Attachments go through importFile,
 * and images also go through OCR, whose text is imported as a table. Worker and OCR results reach
 * Compose state only through posts to the main-looper handler. The pending-action card lets the
 * user retarget a table import, confirm it through the matching open callback, or cancel it.
 */
package cn.ixvotra.app.ui.ai

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import cn.ixvotra.app.data.ai.AiLocalAssistantTools
import cn.ixvotra.app.data.ai.AiLocalResult
import cn.ixvotra.app.data.ai.AiPendingAction
import cn.ixvotra.app.data.ai.AiSseEvent
import cn.ixvotra.app.data.ai.AiSseParser
import cn.ixvotra.app.data.api.ApiClient
import cn.ixvotra.app.data.auth.AuthJsonParser
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.ocr.OcrTextFormatter
import cn.ixvotra.app.data.ocr.OcrTextRecognizer
import cn.ixvotra.app.ui.design.ESCapsuleButton
import cn.ixvotra.app.ui.design.ESCircleIconButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESFormTextField
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESPageHeader
import cn.ixvotra.app.ui.design.ESPrimaryButton
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSectionCard
import cn.ixvotra.app.ui.design.ESSpacing
import cn.ixvotra.app.ui.module.readPickedDocument
import kotlin.concurrent.thread

/** One chat entry. An assistant reply that streams in grows in place. */
data class AiChatMessage(val fromUser: Boolean, val text: String, val title: String = "")

/**
 * The AI tab and the module's AI dialog. The tab passes initialMessage and the on...Click
 * callbacks; the dialog passes the onOpen... callbacks, onClose and its padding. Messages the
 * local tools understand are answered on the device; any other goes to the remote chat after
 * authorizeAiUsage. messages is the chat shown; a caller may hold it.
 */
@Composable
fun AiScreen(
    initialMessage: String = "",
    onModuleClick: (String) -> Unit = {},
    onProjectClick: (String, String) -> Unit = { _, _ -> },
    onPointCloudViewerClick: (String) -> Unit = {},
    onOpenModule: (String) -> Unit = onModuleClick,
    onOpenProject: (String, String) -> Unit = onProjectClick,
    onOpenPointCloud: (String) -> Unit = onPointCloudViewerClick,
    onClose: (() -> Unit)? = null,
    outerPadding: Dp = ESSpacing.page,
    messages: SnapshotStateList<AiChatMessage> = remember { mutableStateListOf() },
) {
    val context = LocalContext.current
    // Each helper is remembered, so recomposition reuses one instance instead of building a new
    // one each time.
    val tools = remember { AiLocalAssistantTools(context) }
    val authService = remember { AuthService(context) }
    val recognizer = remember { OcrTextRecognizer(context) }
    // This handler carries every state write from the chat thread and the OCR callback onto the
    // main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // At most one proposal is held at a time, and each shown result overwrites it.
    var pendingAction by remember { mutableStateOf<AiPendingAction?>(null) }

    // Appends the assistant entry and replaces pendingAction with the result's action, so a new
    // reply supersedes any earlier proposal.
    fun show(result: AiLocalResult) {
        messages += AiChatMessage(fromUser = false, text = result.reply, title = result.title)
        pendingAction = result.pendingAction
    }

    fun send(text: String) {
        // The user entry is appended before any answer, so the reply always appears below it.
        messages += AiChatMessage(fromUser = true, text = text)
        val local = tools.answer(text)
        // A non-null local answer ends here, so local replies never touch sending or the network.
        if (local != null) return show(local)
        // This disables both the send and attach buttons until the worker posts it back to false.
        sending = true
        thread(name = "ixvotra-ai-chat") {
            // If authorization throws, the error text (or the class name when the message is null)
            // becomes an assistant entry. On success, a missing token is sent as an empty string.
            runCatching { authService.authorizeAiUsage() }
                .onSuccess { streamAiReply(text, authService.currentToken().orEmpty(), messages, mainHandler) }
                .onFailure { mainHandler.post { messages += AiChatMessage(fromUser = false, text = it.message ?: it.javaClass.simpleName) } }
            // This post runs after either outcome and after the whole stream has been read, so
            // input stays disabled while the reply streams in.
            mainHandler.post { sending = false }
        }
    }

    // Any file goes to importFile; for an image it only says OCR is running, and the recognized
    // text is then imported as a table.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // When the document can't be read, the handler returns without adding any message.
        val (name, bytes) = readPickedDocument(context, uri, "附件") ?: return@rememberLauncherForActivityResult
        messages += AiChatMessage(fromUser = true, text = "附件：$name")
        // The MIME type from the content resolver may be null, and it is passed through as it is.
        val result = tools.importFile(name, bytes, context.contentResolver.getType(uri))
        show(result)
        // OCR starts only when the import result's title begins with the image-upload prefix. Any
        // other import ends after show.
        if (!result.title.startsWith("上传图片")) return@rememberLauncherForActivityResult
        // This blocks further sends and attachments while recognition runs, and it is cleared in
        // both outcomes below.
        sending = true
        recognizer.recognizeImage(uri, name) { recognized ->
            mainHandler.post {
                // The formatted OCR text is shown first, and then the import result with its
                // pending action.
                recognized.onSuccess {
                    messages += AiChatMessage(fromUser = false, text = OcrTextFormatter.successMessage(it.text))
                    show(tools.importRecognizedText(name, it.text))
                }.onFailure {
                    // The recognizer reports "no text found" as an IllegalStateException.
                    val text = if (it is IllegalStateException) OcrTextFormatter.emptyMessage() else OcrTextFormatter.failureMessage(it.message)
                    messages += AiChatMessage(fromUser = false, text = text)
                }
                // This is reset inside the same post for success and failure alike.
                sending = false
            }
        }
    }

    // The effect is keyed on initialMessage, so a recomposition with the same value doesn't resend
    // it, and a blank value is ignored.
    LaunchedEffect(initialMessage) { if (initialMessage.isNotBlank()) send(initialMessage) }

    Column(
        modifier = Modifier.fillMaxSize().background(ESColors.background).padding(outerPadding),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.md),
    ) {
        // The close button exists only when onClose is given, which is the dialog case.
        ESPageHeader(
            title = "AI 助手",
            actions = onClose?.let { close -> { ESCircleIconButton(icon = ESIcons.close, contentDescription = "关闭", onClick = close) } },
        )
        // Reverse scrolling keeps the newest message in view as the chat grows.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState(), reverseScrolling = true),
            verticalArrangement = Arrangement.spacedBy(ESSpacing.sm),
        ) {
            // Entries render in list order: user text is a right-aligned bubble, and assistant
            // text is a card.
            messages.forEach { message ->
                if (message.fromUser) {
                    Text(
                        text = message.text,
                        modifier = Modifier.align(Alignment.End)
                            .background(ESColors.primarySoft, RoundedCornerShape(ESRadius.card))
                            .padding(ESSpacing.md),
                        color = ESColors.textPrimary,
                    )
                } else {
                    // A blank title gives the card no heading.
                    ESSectionCard(title = message.title.ifBlank { null }) {
                        // An empty text shows an ellipsis, which is what the placeholder entry
                        // from streamAiReply shows until the first content arrives.
                        Text(text = message.text.ifEmpty { "…" }, color = ESColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // This card appears only while a proposal is pending.
        pendingAction?.let { action ->
            ESSectionCard(title = "待确认操作") {
                Text(
                    text = when (action) {
                        is AiPendingAction.OpenModule -> "打开模块：${action.moduleName}"
                        is AiPendingAction.OpenPointCloud -> "打开点云：${action.fileName}"
                        is AiPendingAction.OpenProject -> "打开项目：${action.fileName}"
                        is AiPendingAction.ImportRecognizedTable -> "导入 ${action.rows.size} 行到：${action.moduleName}"
                    },
                    color = ESColors.textSecondary,
                )
                // Retargeting is offered only for table imports.
                if (action is AiPendingAction.ImportRecognizedTable) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
                        // The button for the current target is disabled. Tapping another target
                        // replaces the proposal with the result of tools.retarget.
                        AiLocalAssistantTools.importTargets.forEach { target ->
                            ESCapsuleButton(text = target.moduleName, enabled = target.moduleKey != action.moduleKey) {
                                pendingAction = tools.retarget(action, target.moduleKey)
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
                    ESPrimaryButton(text = "确认") {
                        // The proposal is cleared before acting, so the card closes whichever
                        // branch runs.
                        pendingAction = null
                        // A table import is first saved on the main thread, and then the saved
                        // file opens under its module key.
                        when (action) {
                            is AiPendingAction.OpenModule -> onOpenModule(action.moduleKey)
                            is AiPendingAction.OpenPointCloud -> onOpenPointCloud(action.fileName)
                            is AiPendingAction.OpenProject -> onOpenProject(action.fileName, action.moduleKey)
                            is AiPendingAction.ImportRecognizedTable -> tools.saveRecognizedTable(action).let { onOpenProject(it.fileName, it.moduleKey) }
                        }
                    }
                    // Cancel drops the proposal without calling any callback.
                    ESCapsuleButton(text = "取消") { pendingAction = null }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The picker accepts any MIME type and is disabled while a request or OCR run is in
            // progress.
            ESCircleIconButton(icon = ESIcons.add, contentDescription = "添加附件", enabled = !sending) { attachLauncher.launch(arrayOf("*/*")) }
            ESFormTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f), placeholder = "查文件、查数据、使用帮助，或直接提问")
            // The button requires non-blank input. The text is trimmed before sending, and the
            // field is cleared once send returns, before any remote reply arrives.
            ESPrimaryButton(text = if (sending) "…" else "发送", enabled = !sending && input.isNotBlank()) {
                send(input.trim())
                input = ""
            }
        }
    }
}

/**
 * What runs after authorizeAiUsage allowed the chat, on a worker thread: streams the reply to
 * message into a new assistant entry of messages. Content is appended, an error is shown, and
 * Done ends the reading.
 */
internal fun streamAiReply(message: String, token: String, messages: SnapshotStateList<AiChatMessage>, mainHandler: Handler) {
    // Replaces the last entry with a copy whose text is transformed. Because it runs as a post, it
    // edits whichever entry is last at that moment.
    fun update(change: (String) -> String) = mainHandler.post { messages[messages.lastIndex] = messages.last().let { it.copy(text = change(it.text)) } }
    // The empty placeholder is posted before streaming starts. The handler runs posts in order, so
    // every later update lands on this entry.
    mainHandler.post { messages += AiChatMessage(fromUser = false, text = "") }
    // A failure of the whole request adds a failure line with the same trimStart handling as an
    // error event.
    runCatching {
        // The message is JSON-quoted into the body, and the token is sent as it is, even when
        // empty.
        ApiClient().postStream("/api/ai/chat/stream", """{"message":${AuthJsonParser.quote(message)}}""", token) { line ->
            val event = AiSseParser.parseLine(line)
            // Content chunks are concatenated, so "Hel" followed by "lo" reads "Hello".
            if (event is AiSseEvent.Content) update { it + event.text }
            // An error goes on a new line. trimStart drops the leading newline while the text is
            // still empty, so "" with "Timeout" gives "Timeout".
            if (event is AiSseEvent.Error) update { "$it\n${event.message}".trimStart() }
            // The callback returns false once Done arrives, and for every other event, including
            // unparsed lines, it returns true.
            event != AiSseEvent.Done
        }
    }.onFailure { error -> update { "$it\nAI 请求失败：${error.message ?: error.javaClass.simpleName}".trimStart() } }
}
