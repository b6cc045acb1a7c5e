/*
 * Builds one calculation module's screen. It resolves the route key to a catalog entry and a
 * schema, then puts a shared ModuleHostState into LocalModuleHost so nested workspace content can
 * read it. The top bar raises counters in actionEvents, and IosSchemaWorkspace watches each
 * counter with a LaunchedEffect to save, calculate, create, open, check, load an example, share or
 * export. Those effects write messages, export dialogs and pending actions back into the host, and
 * ModuleHostScreen draws them as dialogs. Calculations and example loads run on a plain Thread and
 * post their outcome to the main Handler, where a request id drops answers that are out of date.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.files.ProjectItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.model.RecentModuleStore
import cn.ixvotra.app.data.model.SubModule
import cn.ixvotra.app.data.project.IosSampleProjectLoader
import cn.ixvotra.app.data.project.ModuleInputMode
import cn.ixvotra.app.data.project.ModuleProjectInputState
import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.ModuleProjectSchemas
import cn.ixvotra.app.data.project.ProjectPayloadMapper
import cn.ixvotra.app.data.project.ProjectValueSource
import cn.ixvotra.app.data.project.StandardProjectPayload
import cn.ixvotra.app.domain.curve.CurveInputValidator
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.export.table.TableResultExporter
import cn.ixvotra.app.ui.design.ESCapsuleButton
import cn.ixvotra.app.ui.design.ESCircleIconButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESFormRow
import cn.ixvotra.app.ui.design.ESFormTextField
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESPrimaryButton
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSectionCard
import cn.ixvotra.app.ui.design.ESSegmentedControl
import cn.ixvotra.app.ui.design.ESSpacing
import cn.ixvotra.app.ui.modules.shareResultFile
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds the bodies that the adapter classes (the calculation and example workers, the point-cloud
 * worker and picker callback, and the graph, toolbar, section and panel contents) call. The bodies
 * are extension members: this file's below, the graphs' and the point cloud's in their own files.
 */
internal object ModuleHostCallbacks

/**
 * What the host shares with the workspaces. ModuleWorkspaceContent calls them without the host's
 * state, so they read it from [LocalModuleHost].
 */
internal class ModuleHostState(
    val moduleKey: String,
    val schema: ModuleProjectSchema?,
    val sub: SubModule?,
    val selectedProjectFileName: String?,
    val projectFileName: MutableState<String>,
    val actionEvents: MutableState<ModuleActionEvents>,
    val actionMessage: MutableState<String>,
    val exportDialog: MutableState<ModuleExportDialogState?>,
    val pendingAction: MutableState<PendingWorkspaceAction?>,
    val openDialogVisible: MutableState<Boolean>,
    val selectedTab: MutableState<ModuleWorkTab> = mutableStateOf(ModuleWorkTab.Input),
) {
    /** Set by the workspace: applies a confirmed pending action, and opens a chosen project. */
    var onConfirmPending: (PendingWorkspaceAction) -> Unit = {}
    /**
     * Receives the payload and the file name as listed, ".json" included; the workspace strips the
     * suffix. Both callbacks start as no-ops, so a confirmation or open does nothing until a
     * workspace has assigned them.
     */
    var onOpenProject: (StandardProjectPayload, String) -> Unit = { _, _ -> }
}

/**
 * Defaults to null. IosSchemaWorkspace returns early and draws nothing when no host is provided.
 * Because the local is static, a new host value recomposes the whole provided subtree; here the
 * host is replaced only when the resolved key changes.
 */
internal val LocalModuleHost = staticCompositionLocalOf<ModuleHostState?> { null }

/** The screen behind `module/{moduleKey}?project={file}`. */
@Composable
fun ModuleHostScreen(
    moduleKey: String,
    selectedProjectFileName: String?,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onFiles: () -> Unit,
    onModuleClick: (String) -> Unit,
    onProjectClick: (String, String) -> Unit,
    onPointCloudViewerClick: (String) -> Unit,
) {
    // The context is used for authentication, recording recent modules, reading and writing
    // projects, and sharing exported files.
    val context = LocalContext.current
    // Legacy keys resolve to the catalog's key, and the schema is looked up under that key.
    val found = remember(moduleKey) { ModuleCatalog.findSubModule(moduleKey) }
    // found?.second is the SubModule. An unknown key falls back to the raw route key, so the
    // schema lookup still tries it and the fallback page can name it.
    val key = found?.second?.key ?: moduleKey
    val schema = remember(key) { ModuleProjectSchemas.find(key) }
    // Schema actions need a schema that is neither file-driven nor deferred. The same flag is
    // passed to the bar as usesIosModuleChrome.
    val schemaActionsEnabled = schema != null && schema.inputMode != ModuleInputMode.File && !schema.isDeferred
    // remember has no key here, so one AuthService and one main-thread Handler serve this screen
    // even if the module key changes.
    val authService = remember { AuthService(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The action bar sets this flag. The LaunchedEffect below fires onHome when the flag turns
    // true.
    val navigatingHome = remember { mutableStateOf(false) }
    val authChecking = remember { mutableStateOf(false) }
    val loginRequiredMessage = remember { mutableStateOf("") }
    val loginRequiredDialogVisible = remember { mutableStateOf(false) }
    val moduleAiVisible = remember { mutableStateOf(false) }
    // The host is rebuilt only when key changes, so a new module gets fresh states. The
    // selectedProjectFileName it captures stays fixed until then.
    val host = remember(key) {
        // projectFileName starts as the project argument without ".json": "road.json" gives
        // "road", and null gives "".
        ModuleHostState(
            moduleKey = key,
            schema = schema,
            sub = found?.second,
            selectedProjectFileName = selectedProjectFileName,
            projectFileName = mutableStateOf(selectedProjectFileName.orEmpty().removeSuffix(".json")),
            actionEvents = mutableStateOf(ModuleActionEvents()),
            actionMessage = mutableStateOf(""),
            exportDialog = mutableStateOf(null),
            pendingAction = mutableStateOf(null),
            openDialogVisible = mutableStateOf(false),
        )
    }

    // Only modules found in the catalog are recorded, once for each resolved key.
    LaunchedEffect(key) { if (found != null) RecentModuleStore.record(context, key) }
    LaunchedEffect(navigatingHome.value) { if (navigatingHome.value) onHome() }

    // Everything inside reads the host through LocalModuleHost. The dialogs further down sit
    // outside the provider and use the host directly.
    CompositionLocalProvider(LocalModuleHost provides host) {
        // The two point-cloud keys skip the action bar and the workspace and get full-screen black
        // demo content instead.
        if (key == "point-cloud-process" || key == "point-cloud-viewer") {
            BlackSystemBars()
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // ModuleDemoContent builds the content and it is invoked at once. An absent
                // project name is passed as an empty string.
                ModuleDemoContent(key, selectedProjectFileName.orEmpty(), onBack)()
            }
        } else {
            Column(Modifier.fillMaxSize().background(ESColors.background).systemBarsPadding()) {
                // The bar title falls back in order: the current project file name, then the
                // sub-module's name, then the raw moduleKey.
                ModuleActionBarContent(
                    moduleActionsEnabled = schemaActionsEnabled,
                    projectFileName = host.projectFileName.value.ifBlank { found?.second?.name ?: moduleKey },
                    navigatingHome = navigatingHome,
                    actionEvents = host.actionEvents,
                    actionMessage = host.actionMessage,
                    authChecking = authChecking,
                    authService = authService,
                    loginRequiredMessage = loginRequiredMessage,
                    loginRequiredDialogVisible = loginRequiredDialogVisible,
                    mainHandler = mainHandler,
                    usesIosModuleChrome = schemaActionsEnabled,
                    moduleKey = key,
                    onOpenFiles = onFiles,
                    moduleAiVisible = moduleAiVisible,
                )()
                // The status line takes space only while there is a non-blank message to show.
                host.actionMessage.value.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = ESSpacing.page, vertical = ESSpacing.xs))
                }
                // weight(1f) gives the workspace all the height left below the bar and the message
                // line.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val sub = found?.second
                    // An unknown module gets the fallback page, labelled with the raw route key
                    // rather than the normalized one.
                    if (sub == null) ModuleFallbackState(moduleKey) else ModuleWorkspaceContent(key, schemaActionsEnabled, sub, selectedProjectFileName.orEmpty())()
                }
            }
        }
    }

    // The assistant dialog uses the full width. Each navigation callback hides the dialog before
    // navigating so it does not reappear on return.
    if (moduleAiVisible.value) {
        Dialog(onDismissRequest = { moduleAiVisible.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            ModuleAiAssistantDialogContent(
                onOpenModule = { moduleAiVisible.value = false; onModuleClick(it) },
                onOpenProject = { file, target -> moduleAiVisible.value = false; onProjectClick(file, target) },
                onOpenPointCloud = { moduleAiVisible.value = false; onPointCloudViewerClick(it) },
                onDismiss = { moduleAiVisible.value = false },
            )
        }
    }
    // The action bar raises this alert and fills in its text through loginRequiredMessage. Both
    // buttons only hide it.
    if (loginRequiredDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { loginRequiredDialogVisible.value = false },
            title = { Text("无法计算") },
            text = { Text(loginRequiredMessage.value) },
            confirmButton = { TextButton(onClick = { loginRequiredDialogVisible.value = false }) { Text("知道了") } },
        )
    }
    // A state that carries a file gets the export title and a share button that closes the dialog
    // and then shares the file. A state with a message only gets a plain notice and one button.
    host.exportDialog.value?.let { state ->
        AlertDialog(
            onDismissRequest = { host.exportDialog.value = null },
            title = { Text(if (state.file != null) "导出结果" else "提示") },
            text = { Text(state.message) },
            confirmButton = { TextButton(onClick = { host.exportDialog.value = null }) { Text("好的") } },
            dismissButton = state.file?.let { file -> { TextButton(onClick = { host.exportDialog.value = null; shareResultFile(context, file) }) { Text("分享") } } },
        )
    }
    // Confirming clears the pending action first and then hands it to host.onConfirmPending.
    // Cancelling only clears it, so the unsaved input stays. The text differs for CreateNew and
    // for opening another file.
    host.pendingAction.value?.let { action ->
        AlertDialog(
            onDismissRequest = { host.pendingAction.value = null },
            title = { Text("放弃未保存的修改？") },
            text = { Text(if (action == PendingWorkspaceAction.CreateNew) "当前输入尚未保存，新建后将清空。" else "当前输入尚未保存，打开其它文件后将被替换。") },
            confirmButton = { TextButton(onClick = { host.pendingAction.value = null; host.onConfirmPending(action) }) { Text("继续") } },
            dismissButton = { TextButton(onClick = { host.pendingAction.value = null }) { Text("取消") } },
        )
    }
    // This block is composed only while the dialog is visible. Its remembered search text, tab and
    // project list are therefore dropped on close and start fresh on each opening.
    if (host.openDialogVisible.value) {
        val repository = remember { ProjectRepository(context) }
        val searchText = remember { mutableStateOf("") }
        val selectedCloud = remember { mutableStateOf(false) }
        // The key is always true inside this block, so the repository is listed once per opening
        // rather than on every recomposition.
        val projects = remember(host.openDialogVisible.value) { repository.listProjects() }
        // The system zone is attached so the pattern can format timestamps that carry no zone of
        // their own.
        val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()) }
        Dialog(onDismissRequest = { host.openDialogVisible.value = false }) {
            // The dialog height is capped at 560dp so long project lists scroll inside it.
            Surface(shape = RoundedCornerShape(ESRadius.card), color = ESColors.surface, modifier = Modifier.heightIn(max = 560.dp)) {
                ModuleOpenFileDialogContent(
                    filteredProjects = projects.filter {
                        // A project is kept when its normalized module key equals this screen's
                        // key and its file name contains the search text, ignoring case. A blank
                        // search keeps all of them; "Road" matches "my_road.json".
                        ModuleCatalog.normalizeSubModuleKey(it.module) == key && (searchText.value.isBlank() || it.fileName.contains(searchText.value, ignoreCase = true))
                    },
                    onDismiss = { host.openDialogVisible.value = false },
                    searchTextState = searchText,
                    selectedCloudState = selectedCloud,
                    formatter = formatter,
                    repository = repository,
                    onOpen = { payload, fileName -> host.openDialogVisible.value = false; host.onOpenProject(payload, fileName) },
                )
            }
        }
    }
}

/** Point-cloud pages are black edge to edge; the old bars come back when the page leaves. */
@Composable
private fun BlackSystemBars() {
    // Outside a ComponentActivity nothing is changed and nothing needs restoring.
    val activity = LocalContext.current as? ComponentActivity ?: return
    // The setup runs once per activity. Leaving composition runs the returned effect's disposal.
    DisposableEffect(activity) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The bar colours, contrast flags and icon appearance are captured before anything is
        // changed, so the disposal can put them back.
        val effect = RestoreSystemBarsEffect(
            window, window.statusBarColor, window.navigationBarColor,
            window.isStatusBarContrastEnforced, window.isNavigationBarContrastEnforced,
            controller, controller.isAppearanceLightStatusBars, controller.isAppearanceLightNavigationBars,
        )
        // With decor fitting turned off, the black page can draw behind the status and navigation
        // bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = AndroidColor.BLACK
        window.navigationBarColor = AndroidColor.BLACK
        // A light appearance set to false gives light bar icons, which stay visible on the black
        // bars.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        // Returned as the disposal result, this restores the captured values when the point-cloud
        // page leaves composition.
        effect
    }
}

/** Top bar: home, the file menu (save, open, new), calculate and the AI assistant. */
@Composable
internal fun ModuleActionBar(
    projectFileName: String,
    saveEnabled: Boolean,
    calculateEnabled: Boolean,
    newEnabled: Boolean,
    onHome: () -> Unit,
    onSave: () -> Unit,
    onCalculate: () -> Unit,
    onNew: () -> Unit,
    onOpen: () -> Unit,
    onAi: () -> Unit,
) {
    // The menu's open state belongs to this bar alone. The menu content gets it too, so picking an
    // entry can close the menu.
    val fileMenuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(ESColors.surface).padding(horizontal = ESSpacing.md, vertical = ESSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ESCircleIconButton(icon = ESIcons.home, contentDescription = "首页", onClick = onHome)
        // The title takes all the width the buttons leave and ends with an ellipsis when it does
        // not fit on one line.
        Text(projectFileName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box {
            // Tapping the capsule opens the file menu. The dropdown is anchored by the surrounding
            // Box.
            ESCapsuleButton(text = "文件", icon = ESIcons.files) { fileMenuExpanded.value = true }
            DropdownMenu(expanded = fileMenuExpanded.value, onDismissRequest = { fileMenuExpanded.value = false }) {
                ModuleActionBarFileMenuContent(
                    currentFileName = projectFileName,
                    saveEnabled = saveEnabled,
                    onSave = onSave,
                    onOpenFiles = onOpen,
                    createNewEnabled = newEnabled,
                    onCreateNew = onNew,
                    onHome = onHome,
                    fileMenuExpanded = fileMenuExpanded,
                )
            }
        }
        // Only calculate can be disabled by a flag. The home and assistant buttons always respond.
        ESCapsuleButton(text = "计算", icon = ESIcons.calculate, enabled = calculateEnabled, onClick = onCalculate)
        ESCircleIconButton(icon = ESIcons.ai, contentDescription = "AI 助手", onClick = onAi)
    }
}

/**
 * Every button stays enabled: a module without schema actions answers a tap with the bar's
 * "请使用页面内…" message instead.
 */
internal fun moduleActionAvailability(moduleActionsEnabled: Boolean): ModuleActionAvailability =
    ModuleActionAvailability(saveEnabled = true, calculateEnabled = true, createNewEnabled = true)

/**
 * A null, empty or whitespace-only token fails the check: null gives false, "  " gives false and
 * "abc" gives true.
 */
internal fun moduleCanCalculateWithLogin(token: String?): Boolean = !token.isNullOrBlank()

/** Schema modules open a project in their own dialog; the others go to the Files tab. */
internal fun moduleOpenUsesModuleAction(moduleKey: String, moduleActionsEnabled: Boolean): Boolean =
    moduleActionsEnabled || moduleKey == "line-layout"

/**
 * A centered empty state naming the key that has no workspace.
 */
@Composable
internal fun ModuleFallbackState(moduleKey: String) {
    Box(Modifier.fillMaxSize().padding(ESSpacing.page), contentAlignment = Alignment.Center) {
        ModuleEmptyState(icon = ESIcons.results, title = "暂不支持该模块", subtitle = "模块 $moduleKey 暂无可用的工作区。")
    }
}

@Composable
internal fun ModuleEmptyState(icon: ImageVector, title: String, subtitle: String) {
    // The icon, title and subtitle are stacked and centered with a fixed 32dp vertical padding.
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = ESSpacing.page), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = ESColors.textTertiary, modifier = Modifier.size(40.dp))
        Spacer(Modifier.size(ESSpacing.sm))
        Text(title, style = MaterialTheme.typography.titleSmall, color = ESColors.textPrimary)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ESColors.textSecondary)
    }
}

@Composable
internal fun OpenFileTab(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so a weight it sets applies before the click and padding.
    // The selected tab shows primary colour and semi-bold text.
    Text(
        label,
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 12.dp),
        color = if (selected) ESColors.primary else ESColors.textSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

@Composable
internal fun OpenFileProjectRow(item: ProjectItem, formatter: DateTimeFormatter, onOpen: () -> Unit) {
    // The whole row is the tap target. The file name is cut to one line and the update time is
    // shown under it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(ESIcons.files, contentDescription = null, tint = ESColors.primary, modifier = Modifier.size(34.dp))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(item.fileName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Formatted with the dialog's zoned pattern, for example as year-month-day followed by
            // hours and minutes.
            Text(formatter.format(item.updatedAt), style = MaterialTheme.typography.bodySmall, color = ESColors.textSecondary)
        }
    }
}

/**
 * Titled after the current sub-module, with a fixed name when no host or sub-module is present.
 */
@Composable
internal fun LineLayoutWorkspace() = IosSchemaWorkspace(LocalModuleHost.current?.sub?.name ?: "直线放样")

/**
 * The workspace of every schema module: Input edits the schema's fields and rows, Report shows the
 * last result, and the graph tabs draw it. The host's action events drive save, calculate, new,
 * open, check, example, share and the exports.
 */
@Composable
internal fun IosSchemaWorkspace(title: String) {
    // No host draws nothing. A host without a schema shows the fallback page.
    val host = LocalModuleHost.current ?: return
    val schema = host.schema ?: return ModuleFallbackState(host.moduleKey)
    val context = LocalContext.current
    val repository = remember { ProjectRepository(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The input starts from the schema defaults. baseline holds the last saved or loaded state,
    // and dirty() compares the two.
    val input = remember { mutableStateOf(ProjectPayloadMapper.defaults(schema)) }
    val baseline = remember { mutableStateOf(input.value) }
    // result stays null until a calculation succeeds. While it is null only the Input tab can be
    // chosen, and share and export ask for a calculation first.
    val result = remember { mutableStateOf<ModuleCalculation?>(null) }
    val busy = remember { mutableStateOf(false) }
    val selectedTab = host.selectedTab
    // Each calculate or example run raises this id and hands the new value to its worker. A posted
    // outcome is applied only if the id is still current. For example, calculate gets id 1 and
    // example gets id 2, so the late calculation is dropped.
    val requestId = remember { mutableStateOf(0L) }
    // Picks the report's table: 0 is the main table and higher numbers are sections. A new result
    // resets it to 0.
    val sectionIndex = remember { mutableStateOf(0) }
    // Each counter in this snapshot is the key of one LaunchedEffect below, so raising a counter
    // restarts only its own effect.
    val events = host.actionEvents.value
    val message: (String) -> Unit = { host.actionMessage.value = it }
    // Both sides are built into payloads and normalized before comparing, so inputs that normalize
    // to the same payload do not count as unsaved changes.
    fun dirty() = ProjectPayloadMapper.normalize(ProjectPayloadMapper.buildPayload(schema, input.value)) !=
        ProjectPayloadMapper.normalize(ProjectPayloadMapper.buildPayload(schema, baseline.value))
    // Input and baseline are set to the same state, so a loaded project starts clean. The old
    // result is cleared and the view returns to Input.
    fun load(state: ModuleProjectInputState, name: String) {
        input.value = state; baseline.value = state; result.value = null
        host.projectFileName.value = name; selectedTab.value = ModuleWorkTab.Input
    }
    // With no project name, the export name is the title, an underscore and the local time in
    // yyyyMMdd_HHmmss form.
    fun exportName() = host.projectFileName.value.ifBlank { "${title}_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}" }

    // Reassigned on every composition so the callbacks always see the current states. CreateNew
    // loads the defaults under an empty name; any other action opens the file dialog.
    host.onConfirmPending = { action ->
        if (action == PendingWorkspaceAction.CreateNew) load(ProjectPayloadMapper.defaults(schema), "") else host.openDialogVisible.value = true
    }
    // The payload is restored through this schema, and the name shown drops ".json".
    host.onOpenProject = { payload, fileName -> load(ProjectPayloadMapper.restore(schema, payload), fileName.removeSuffix(".json")); message("已打开 $fileName") }

    // Runs when the host's project argument is set. A missing or unreadable file leaves the
    // defaults in place and reports the name.
    LaunchedEffect(host.selectedProjectFileName) {
        val name = host.selectedProjectFileName ?: return@LaunchedEffect
        val payload = repository.findProjectFile(name)?.let { repository.readStandardProject(it) }
        if (payload == null) message("未找到项目 $name") else load(ProjectPayloadMapper.restore(schema, payload), name.removeSuffix(".json"))
    }
    // Counters start at 0, so this check keeps the first composition from saving; every later bump
    // does run.
    LaunchedEffect(events.save) {
        if (events.save == 0) return@LaunchedEffect
        val name = exportName()
        // Saved under the export name. On success the baseline catches up with the input and the
        // shown name becomes the saved project's id. On failure the exception message is shown.
        runCatching { repository.saveProject(name, schema.subModule, schema.mainModule, ProjectPayloadMapper.buildJson(schema, input.value)) }
            .onSuccess { baseline.value = input.value; host.projectFileName.value = it.id; message("已保存 ${it.fileName}") }
            .onFailure { message("保存失败：${it.message}") }
    }
    // Calculation takes the payload built at tap time, so edits made while it runs do not change
    // this request.
    LaunchedEffect(events.calculate) {
        if (events.calculate == 0) return@LaunchedEffect
        // busy greys out every toolbar button until the matching outcome is posted, or until a
        // newer request takes over.
        busy.value = true
        // Raised before the worker is built, so the worker carries the new value.
        requestId.value += 1
        val payload = ProjectPayloadMapper.buildPayload(schema, input.value)
        val report: (String) -> Unit = message
        // Base-measure calculators read only the payload's data and parameters.
        val worker = if (schema.mainModule == "base-measure") {
            // Base-measure workers get the payload alone. The trailing nulls fill state slots this
            // path leaves empty.
            PayloadCalculationWorker(schema, payload, requestId.value, mainHandler, host.moduleKey, report, result, busy, selectedTab, requestId, sectionIndex, null, null)
        } else {
            // Other modules also get the current fields and rows, from which the worker rebuilds
            // the input state.
            InputCalculationWorker(schema, payload, requestId.value, mainHandler, host.moduleKey, report, input.value.fields, result, input.value.rows, busy, selectedTab, requestId, sectionIndex, null, null, null, null)
        }
        // The worker runs on its own thread and returns its outcome through mainHandler, not
        // through this effect.
        Thread(worker).start()
    }
    LaunchedEffect(events.createNew) {
        if (events.createNew == 0) return@LaunchedEffect
        // Unsaved changes turn the request into a pending action for the confirm dialog. Otherwise
        // the defaults load at once under an empty name.
        if (dirty()) host.pendingAction.value = PendingWorkspaceAction.CreateNew else load(ProjectPayloadMapper.defaults(schema), "")
    }
    LaunchedEffect(events.open) {
        if (events.open == 0) return@LaunchedEffect
        // Same guard as for new: unsaved changes ask for confirmation first, otherwise the open
        // dialog appears.
        if (dirty()) host.pendingAction.value = PendingWorkspaceAction.OpenFile else host.openDialogVisible.value = true
    }
    LaunchedEffect(events.check) {
        if (events.check == 0) return@LaunchedEffect
        // The validator's text is shown without a file, so the dialog uses the notice title and
        // has no share button.
        host.exportDialog.value = ModuleExportDialogState(CurveInputValidator.validate(schema, input.value))
    }
    LaunchedEffect(events.example) {
        if (events.example == 0) return@LaunchedEffect
        // Example loading uses the same busy flag and request id as calculation, so whichever
        // started last wins.
        busy.value = true
        requestId.value += 1
        // The application context is passed so the worker thread does not hold on to the activity.
        Thread(ModuleExampleWorker(requestId.value, mainHandler, context.applicationContext, schema, input.value.fields, input.value.rows, message, input, baseline, result, busy, requestId, selectedTab, null, null)).start()
    }
    LaunchedEffect(events.share) {
        if (events.share == 0) return@LaunchedEffect
        // Without a result the effect only reports. Otherwise the table is written as CSV under
        // the export name and that file is shared.
        val current = result.value?.result ?: return@LaunchedEffect message("请先计算后再分享结果")
        runCatching { repository.saveExportText("${exportName()}.csv", TableResultExporter.toCsv(current)) }
            .onSuccess { shareResultFile(context, it.file) }.onFailure { message("分享失败：${it.message}") }
    }
    LaunchedEffect(events.exportPdf) {
        if (events.exportPdf == 0) return@LaunchedEffect
        val current = result.value?.result ?: return@LaunchedEffect message("请先计算后再导出")
        // Either outcome ends in the export dialog: success carries the file so it can be shared,
        // and failure carries only the message.
        host.exportDialog.value = runCatching { repository.saveResultPdf("${exportName()}.pdf", current) }
            .fold({ ModuleExportDialogState("已导出 PDF：${it.fileName}", it.file) }, { ModuleExportDialogState("导出 PDF 失败：${it.message}") })
    }
    LaunchedEffect(events.exportDxf) {
        if (events.exportDxf == 0) return@LaunchedEffect
        val current = result.value?.result ?: return@LaunchedEffect message("请先计算后再导出")
        // A result without drawable points never reaches the exporter and gets a notice instead.
        // Otherwise DXF text is saved like the CSV.
        host.exportDialog.value = if (!TableResultExporter.hasDxfPoints(current)) ModuleExportDialogState("当前结果没有可导出的图形点")
        else runCatching { repository.saveExportText("${exportName()}.dxf", TableResultExporter.toDxf(current)) }
            .fold({ ModuleExportDialogState("已导出 DXF：${it.fileName}", it.file) }, { ModuleExportDialogState("导出 DXF 失败：${it.message}") })
    }

    val calculation = result.value
    // Every schema module has Input and Report; moduleGraphTabs adds the graph tabs for this key.
    val tabs = listOf(ModuleWorkTab.Input, ModuleWorkTab.Report) + moduleGraphTabs(host.moduleKey)
    // Before the first result only Input is enabled. After that every tab is.
    val enabledTabs = if (calculation == null) setOf(ModuleWorkTab.Input) else tabs.toSet()
    // bump turns a change into a click handler that reads host.actionEvents at click time, so two
    // quick taps raise the counter twice rather than once.
    val bump: ((ModuleActionEvents) -> ModuleActionEvents) -> () -> Unit = { change -> { host.actionEvents.value = change(host.actionEvents.value) } }
    // Row editing exists only when the schema defines row columns. Removing a row also needs at
    // least one row.
    val hasRows = schema.rowColumns.isNotEmpty()
    // The arguments go by position: seven enabled flags, seven actions in the same order, then
    // modifier, busy, onInputTab, hasRows, compact, tabs, enabledTabs, onTabSelected and four zero
    // ints. Check and example are always enabled, while share, PDF and DXF need a result.
    val toolbar = ModuleWorkspaceToolbarContent(
        true, true, calculation != null, calculation != null, calculation != null, hasRows, hasRows && input.value.rows.isNotEmpty(),
        bump { it.copy(check = it.check + 1) }, bump { it.copy(example = it.example + 1) }, bump { it.copy(share = it.share + 1) },
        bump { it.copy(exportPdf = it.exportPdf + 1) }, bump { it.copy(exportDxf = it.exportDxf + 1) },
        { input.value = input.value.copy(rows = input.value.rows + emptyRow(schema)) },
        { input.value = input.value.copy(rows = input.value.rows.dropLast(1)) },
        Modifier, busy.value, selectedTab.value == ModuleWorkTab.Input, hasRows, false,
        tabs, enabledTabs, { tab: ModuleWorkTab -> selectedTab.value = tab }, 0, 0, 0, 0,
    )
    Column(Modifier.fillMaxSize()) {
        @Suppress("UNCHECKED_CAST")
        (toolbar as Function2<Composer, Int, Any?>).invoke(currentComposer, 0)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Report and the graph tabs draw nothing while there is no calculation.
            when (val tab = selectedTab.value) {
                ModuleWorkTab.Input -> ModuleInputEditor(schema, input)
                ModuleWorkTab.Report -> calculation?.let { ModuleReport(it.result, sectionIndex) }
                else -> calculation?.let { ModuleGraphTab(tab, host.moduleKey, it) }
            }
        }
    }
}

/**
 * Each column adds its default twice, under key and under projectKey. A column with key "x",
 * projectKey "X" and default "0" gives {x=0, X=0}. When both names match, toMap keeps one entry.
 */
private fun emptyRow(schema: ModuleProjectSchema): Map<String, String> =
    schema.rowColumns.flatMap { listOf(it.key to it.defaultValue, it.projectKey to it.defaultValue) }.toMap()

/** The Input tab: data fields, parameters and table rows, grouped into cards. */
@Composable
private fun ModuleInputEditor(schema: ModuleProjectSchema, input: MutableState<ModuleProjectInputState>) {
    // A data card holds the fields whose source is Data, and a parameter card holds the parameter
    // fields. A card with no keys is dropped.
    val groups = listOf(
        FormFieldGroup("数据", schema.fields.filter { it.source == ProjectValueSource.Data }.map { it.key }),
        FormFieldGroup("参数", schema.parameterFields.map { it.key }),
    ).filter { it.keys.isNotEmpty() }
    val rowGroup = RowFieldGroup("数据表", schema.rowColumns.map { it.key })
    // Labels come from schema.fields only, so a key missing there shows an empty label.
    val labels = schema.fields.associate { it.key to it.label }
    // The whole editor scrolls vertically, with the cards spaced md apart.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ESSpacing.page), verticalArrangement = Arrangement.spacedBy(ESSpacing.md)) {
        groups.forEach { group ->
            ModuleSection(title = group.title, subtitle = "${group.keys.size} 项") {
                // Each edit copies the fields map with one key replaced, so input gets a new state
                // and recomposes.
                group.keys.forEach { key ->
                    ESFormRow(
                        label = labels[key].orEmpty(),
                        value = input.value.fields[key].orEmpty(),
                        onValueChange = { value -> input.value = input.value.copy(fields = input.value.fields + (key to value)) },
                        labelWidth = 112.dp,
                    )
                }
            }
        }
        // The table card appears only when the schema defines row columns, even if there are no
        // rows yet.
        if (rowGroup.keys.isNotEmpty()) {
            val columns = schema.rowColumns
            ModuleSection(title = rowGroup.title, subtitle = "${input.value.rows.size} 行") {
                // Rows are numbered from 1 for display. The 0-based index is what the edit and
                // delete handlers change.
                input.value.rows.forEachIndexed { index, row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${index + 1}", modifier = Modifier.width(28.dp), color = ESColors.textSecondary)
                        // Cells are 110dp each and scroll sideways inside the row, so wide tables
                        // keep the number and delete button in place.
                        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
                            // Each edit writes both the column key and its projectKey, keeping the
                            // pair equal the way emptyRow creates them.
                            columns.forEach { column ->
                                ESFormTextField(
                                    value = row[column.key].orEmpty(),
                                    onValueChange = { value ->
                                        val rows = input.value.rows.toMutableList()
                                        rows[index] = row + mapOf(column.key to value, column.projectKey to value)
                                        input.value = input.value.copy(rows = rows)
                                    },
                                    modifier = Modifier.width(110.dp),
                                    placeholder = column.label,
                                )
                            }
                        }
                        // Deleting filters out this index. Later rows move up one, and their
                        // numbers follow.
                        ESCircleIconButton(icon = Icons.Outlined.Delete, contentDescription = "删除第${index + 1}行", onClick = {
                            input.value = input.value.copy(rows = input.value.rows.filterIndexed { i, _ -> i != index })
                        })
                    }
                }
                // Appends a row with the column defaults, like the toolbar's add-row action.
                ESPrimaryButton(text = "添加一行", icon = ESIcons.add, modifier = Modifier.fillMaxWidth()) {
                    input.value = input.value.copy(rows = input.value.rows + emptyRow(schema))
                }
            }
        }
    }
}

/** The Report tab: summary, then the main table or one of the result's sections. */
@Composable
private fun ModuleReport(result: TableResult, sectionIndex: MutableState<Int>) {
    // Index 0 is the main table and each section follows in order, matching sectionIndex.
    val tables = listOf(Triple(result.title, result.columns, result.rows)) + result.sections.map { Triple(it.title, it.columns, it.rows) }
    // A stale index is clamped: index 3 with two tables shows table 1, and -1 shows table 0.
    val selected = sectionIndex.value.coerceIn(0, tables.lastIndex)
    val (tableTitle, columns, rows) = tables[selected]
    // Every column gets a fixed 120dp width, the same width the header cells and the lazy list
    // width assume.
    val widths = columns.map { 120.dp }
    // The selected table is wrapped as its own TableResult so the row renderer sees only that
    // table's title, columns and rows.
    val shown = TableResult(tableTitle, columns, rows)
    // The table scrolls sideways as a whole, so the lazy list gets the full table width.
    Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        // Width is the larger of 360dp and 120dp per column plus the page padding on both sides.
        // With five columns that is 600dp plus padding.
        LazyColumn(Modifier.width(maxOf(360.dp, 120.dp * columns.size + ESSpacing.page * 2)).fillMaxHeight(), contentPadding = PaddingValues(ESSpacing.page)) {
            // The summary card and its spacer exist only when the result has summary pairs.
            if (result.summary.isNotEmpty()) item {
                ModuleSection(title = "汇总", subtitle = result.title) {
                    result.summary.forEach { (label, value) ->
                        Row { Text(label, color = ESColors.textSecondary, modifier = Modifier.width(140.dp)); Text(value, color = ESColors.textPrimary) }
                    }
                }
                Spacer(Modifier.size(ESSpacing.md))
            }
            // The header card lists the table titles as chips only when there are sections to
            // switch between.
            item {
                // A chip maps back to its index by title. Duplicate titles pick the first, and a
                // missing title gives -1, which the clamp turns into 0.
                ModuleSection(
                    title = tableTitle, subtitle = "${rows.size} 行",
                    options = if (tables.size > 1) tables.map { it.first } else emptyList(), selected = tableTitle,
                    onSelect = { title -> sectionIndex.value = tables.indexOfFirst { it.first == title } },
                ) {
                    Row(Modifier.background(ESColors.surfaceMuted)) {
                        columns.forEach { Text(it, modifier = Modifier.width(120.dp).padding(horizontal = 12.dp, vertical = 9.dp), fontWeight = FontWeight.SemiBold, maxLines = 1) }
                    }
                }
            }
            // Keys join the selected table index and the row index, so rows of different tables
            // never share a key after a switch.
            items(rows.size, key = IndexedItemKeyMapper({ index, _ -> "$selected:$index" }, rows), contentType = IndexedItemTypeMapper(rows), itemContent = ResultRowItem(rows, shown, widths))
        }
    }
}

/** A card with a title line, optional choice chips in the header, and the content below. */
@Composable
private fun ModuleSection(
    title: String,
    subtitle: String? = null,
    options: List<String> = emptyList(),
    selected: String? = null,
    onSelect: (String) -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every card starts open and keeps its own open state.
    val expanded = remember { mutableStateOf(true) }
    // The arguments go by position: title, subtitle, a null badge, options, selected, modifier,
    // expanded, the toggle, whether to show options, the chip row, the body and three zero ints.
    val chrome = ModuleSectionContent(
        title, subtitle, null, options, selected, Modifier, expanded.value, { expanded.value = !expanded.value }, options.isNotEmpty(),
        { _: RowScope, composer: Composer, _: Int ->
            val chips: @Composable () -> Unit = { options.forEach { option -> ESCapsuleButton(text = if (option == selected) "● $option" else option) { onSelect(option) } } }
            // The chosen option is marked with a leading dot. Tapping any chip reports its title
            // through onSelect.
            @Suppress("UNCHECKED_CAST")
            (chips as Function2<Composer, Int, Unit>).invoke(composer, 0)
        },
        { scope: ColumnScope, composer: Composer, _: Int ->
            val body: @Composable () -> Unit = { scope.content() }
            // The caller's content runs in the card's ColumnScope, so column modifiers inside it
            // still apply.
            @Suppress("UNCHECKED_CAST")
            (body as Function2<Composer, Int, Unit>).invoke(composer, 0)
        },
        0, 0, 0,
    )
    // Called with the current composer and a zero int to draw the card here.
    @Suppress("UNCHECKED_CAST")
    (chrome as Function2<Composer, Int, Any?>).invoke(currentComposer, 0)
}

/** The workspace toolbar (check, example, share, PDF, DXF, add/remove row) over the tab strip. */
@Composable
private fun ModuleWorkspaceToolbar(
    enabled: List<Boolean>,
    actions: List<() -> Unit>,
    modifier: Modifier,
    busy: Boolean,
    showRowActions: Boolean,
    tabs: List<ModuleWorkTab>,
    enabledTabs: Set<ModuleWorkTab>,
    onTabSelected: (ModuleWorkTab) -> Unit,
    selectedTab: ModuleWorkTab?,
) {
    // The labels share their order with enabled and actions: indices 0–4 are always shown and 5–6
    // are the row actions.
    val labels = listOf("检查", "示例", "分享", "导出PDF", "导出DXF", "加行", "减行")
    Column(modifier.fillMaxWidth().background(ESColors.surface).padding(horizontal = ESSpacing.md, vertical = ESSpacing.xs)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ESSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // Row actions appear only when showRowActions is set, which the caller sets for a
            // schema with rows while Input is open.
            labels.indices.filter { it < 5 || showRowActions }.forEach { i ->
                ESCapsuleButton(text = labels[i], enabled = enabled[i] && !busy, onClick = actions[i])
            }
            // busy disables every button, whatever its own flag, and adds a progress note after
            // them.
            if (busy) Text("计算中…", color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // With no selected tab among the tabs, the tab strip is hidden entirely.
        if (selectedTab != null) {
            // Taps on tabs outside enabledTabs are ignored, so the selection stays put.
            ESSegmentedControl(items = tabs, selected = selectedTab, label = { it.label }, modifier = Modifier.padding(vertical = ESSpacing.xs)) { tab ->
                if (tab in enabledTabs) onTabSelected(tab)
            }
        }
    }
}

/**
 * The arguments arrive loosely typed and are cast back to their real types. The trailing ints and
 * composer are the composition arguments for runComposable.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ModuleHostCallbacks.composeModuleWorkspaceToolbar(
    checkEnabled: Boolean, exampleEnabled: Boolean, shareEnabled: Boolean, pdfEnabled: Boolean, dxfEnabled: Boolean, addRowEnabled: Boolean, removeRowEnabled: Boolean,
    onCheck: Function0<*>?, onExample: Function0<*>?, onShare: Function0<*>?, onExportPdf: Function0<*>?, onExportDxf: Function0<*>?, onAddRow: Function0<*>?, onRemoveRow: Function0<*>?,
    modifier: Modifier?, busy: Boolean, onInputTab: Boolean, hasRows: Boolean, compact: Boolean,
    tabs: List<*>?, enabledTabs: Set<*>?, onTabSelected: Function1<*, *>?,
    changed: Int, changed1: Int, changed2: Int, default: Int, composer: Composer?, changedAll: Int,
): Any? {
    // A missing action becomes a no-op, so every button always has a handler.
    val actions = listOf(onCheck, onExample, onShare, onExportPdf, onExportDxf, onAddRow, onRemoveRow).map { (it ?: {}) as () -> Unit }
    // The selected tab is read from the host rather than passed in, and is used only if it is one
    // of the shown tabs.
    val body: @Composable () -> Unit = {
        val host = LocalModuleHost.current
        val typedTabs = tabs.orEmpty().filterIsInstance<ModuleWorkTab>()
        ModuleWorkspaceToolbar(
            enabled = listOf(checkEnabled, exampleEnabled, shareEnabled, pdfEnabled, dxfEnabled, addRowEnabled, removeRowEnabled),
            actions = actions,
            modifier = modifier ?: Modifier,
            busy = busy,
            showRowActions = hasRows && onInputTab,
            tabs = typedTabs,
            enabledTabs = enabledTabs.orEmpty().filterIsInstance<ModuleWorkTab>().toSet(),
            onTabSelected = onTabSelected as (ModuleWorkTab) -> Unit,
            selectedTab = host?.selectedTab?.value?.takeIf { it in typedTabs },
        )
    }
    // Draws the body with the given composer.
    return runComposable(composer, 0, body)
}

/**
 * The header and content lambdas arrive as untyped three-argument functions and are cast to scope,
 * composer and int before being called.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ModuleHostCallbacks.composeModuleSection(
    title: String?, subtitle: String?, badge: String?, options: List<*>?, selected: String?, modifier: Modifier?,
    expanded: Boolean, onToggle: Function0<*>?, showOptions: Boolean,
    headerContent: Function3<*, *, *, *>?, content: Function3<*, *, *, *>?,
    changed: Int, changed1: Int, default: Int, composer: Composer?, changedAll: Int,
): Any? {
    val body: @Composable () -> Unit = {
        ESSectionCard(modifier = modifier ?: Modifier) {
            // The whole header row toggles the card. A missing toggle makes the tap do nothing.
            Row(Modifier.fillMaxWidth().clickable { (onToggle as? () -> Unit)?.invoke() }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title.orEmpty(), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = ESColors.textPrimary)
                    subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = ESColors.textSecondary) }
                }
                // The badge is shown only when one is passed; the arrow always shows.
                badge?.let { Text(it, color = ESColors.primary, style = MaterialTheme.typography.labelMedium) }
                Icon(if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, contentDescription = null, tint = ESColors.textTertiary)
            }
            // Collapsing hides both the option chips and the content, leaving only the header.
            if (expanded) {
                // The chip row needs showOptions and a header lambda both.
                if (showOptions && headerContent != null) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ESSpacing.xs)) {
                        (headerContent as Function3<RowScope, Composer, Int, Unit>).invoke(this, currentComposer, 0)
                    }
                }
                (content as? Function3<ColumnScope, Composer, Int, Unit>)?.invoke(this, currentComposer, 0)
            }
        }
    }
    // Draws the card with the given composer.
    return runComposable(composer, 0, body)
}

/**
 * Calculation worker (fields and rows): runs the module's calculator off the main thread and posts
 * the result back; a result of an older request is dropped.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ModuleHostCallbacks.calculateFromInput(
    schema: ModuleProjectSchema?, payload: StandardProjectPayload?, requestId: Long, handler: Handler?, moduleKey: String?,
    report: Function1<*, *>?, fields: Map<*, *>?, result: MutableState<*>?, rows: List<*>?,
    busy: MutableState<*>?, selectedTab: MutableState<*>?, activeRequest: MutableState<*>?, sectionIndex: MutableState<*>?,
    unused1: MutableState<*>?, unused2: MutableState<*>?, unused3: MutableState<*>?, unused4: MutableState<*>?,
) {
    // Missing fields or rows become empty ones, and the input state is rebuilt from them.
    val state = ModuleProjectInputState(fields.orEmpty() as Map<String, String>, rows.orEmpty() as List<Map<String, String>>)
    // Any exception from the calculation becomes a failure outcome, which postCalculation reports.
    postCalculation(runCatching { calculateModule(schema!!, state) }, requestId, handler!!, report, result, busy, selectedTab, activeRequest, sectionIndex)
}

/** Calculation worker for modules whose calculators read only the payload's data and parameters. */
@Suppress("UNUSED_PARAMETER")
internal fun ModuleHostCallbacks.calculateFromPayload(
    schema: ModuleProjectSchema?, payload: StandardProjectPayload?, requestId: Long, handler: Handler?, moduleKey: String?,
    report: Function1<*, *>?, result: MutableState<*>?, busy: MutableState<*>?, selectedTab: MutableState<*>?,
    activeRequest: MutableState<*>?, sectionIndex: MutableState<*>?, unused1: MutableState<*>?, unused2: MutableState<*>?,
) {
    // Only the payload is used here. It is restored through the schema before calculating.
    postCalculation(runCatching { calculateModule(schema!!, ProjectPayloadMapper.restore(schema, payload)) }, requestId, handler!!, report, result, busy, selectedTab, activeRequest, sectionIndex)
}

@Suppress("UNCHECKED_CAST")
private fun postCalculation(
    outcome: Result<ModuleCalculation>, requestId: Long, handler: Handler, report: Function1<*, *>?,
    result: MutableState<*>?, busy: MutableState<*>?, selectedTab: MutableState<*>?, activeRequest: MutableState<*>?, sectionIndex: MutableState<*>?,
) {
    // Everything below runs on the main thread, where the Compose states can be written.
    handler.post {
        // A newer calculate or example request has raised the id, so this outcome is dropped and
        // busy stays as the newer request set it.
        if ((activeRequest as MutableState<Long>).value != requestId) return@post
        (busy as MutableState<Boolean>).value = false
        // Messages go back through the workspace's message callback into the host's status line.
        val say = report as (String) -> Unit
        // Success shows the main table of the report. A calculation that carries errorMessage is
        // still shown, but reported as failed.
        outcome.onSuccess { calculation ->
            (result as MutableState<ModuleCalculation?>).value = calculation
            (sectionIndex as MutableState<Int>).value = 0
            (selectedTab as MutableState<ModuleWorkTab>).value = ModuleWorkTab.Report
            say(calculation.errorMessage?.let { "计算失败：$it" } ?: "计算完成")
        }.onFailure { say("计算失败：${it.message}") }
    }
}

/** Example worker: loads the module's sample project off the main thread. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ModuleHostCallbacks.loadModuleExample(
    requestId: Long, handler: Handler?, context: Context?, schema: ModuleProjectSchema?, fields: Map<*, *>?, rows: List<*>?,
    report: Function1<*, *>?, input: MutableState<*>?, baseline: MutableState<*>?, result: MutableState<*>?, busy: MutableState<*>?,
    activeRequest: MutableState<*>?, selectedTab: MutableState<*>?, unused1: MutableState<*>?, unused2: MutableState<*>?,
) {
    // The sample is read on the worker thread, and only the state updates are posted.
    val sample = IosSampleProjectLoader.load(context!!, schema!!)
    handler!!.post {
        // Same staleness rule as for calculation results.
        if ((activeRequest as MutableState<Long>).value != requestId) return@post
        (busy as MutableState<Boolean>).value = false
        val say = report as (String) -> Unit
        // No sample leaves the input unchanged. A loaded sample replaces input but not baseline,
        // so it counts as unsaved for new and open.
        if (sample == null) {
            say("当前模块没有示例数据")
        } else {
            (input as MutableState<ModuleProjectInputState>).value = sample
            (result as MutableState<ModuleCalculation?>).value = null
            (selectedTab as MutableState<ModuleWorkTab>).value = ModuleWorkTab.Input
            // The old result is cleared and the view returns to Input, so Report stays disabled
            // until a new calculation.
            say("已载入示例数据")
        }
    }
}
