/*
 * Drives two dark, full-screen point-cloud screens in Compose: a processing workbench and a
 * read-only viewer. The workbench keeps all its state in remembered MutableStates. It hands the
 * same state objects to the picker callback, the toolbar content, the parameter panel and a
 * background worker. The worker parses, downsamples and estimates cut and fill off the main
 * thread, then writes the states only through a main-looper Handler. Quick actions such as
 * denoise, crop, measure, model and save run synchronously on the current preview list through
 * onPreviewPoints. The ModuleHostCallbacks extensions receive untyped arguments from the
 * forwarding classes and cast them back with typed().
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.export.table.TableResultExporter
import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import cn.ixvotra.app.pointcloud.preview.PointCloudPreviewModel
import cn.ixvotra.app.pointcloud.processing.PlyPointCloudExporter
import cn.ixvotra.app.pointcloud.processing.PointCloudToolkit
import cn.ixvotra.app.ui.design.ESCircleIconButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESFileListItem
import cn.ixvotra.app.ui.design.ESFormTextField
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSpacing
import cn.ixvotra.app.ui.design.esMinimumTouchTarget

// The point-cloud pages are black and edge to edge; panels sit on a dark grey.
private val PointCloudPanelColor = Color(0xFF1C2128)
/**
 * Used for parameter labels, the processing hint, the preview's point count and header subtitles.
 */
private val PointCloudMutedText = Color(0xFF9CA3AF)

/**
 * PLY, LAS, OBJ, PCD and STL have no MIME type that document providers agree on, so the picker
 * offers every document and the parser decides by name and header.
 */
internal fun pointCloudOpenMimeTypes(): Array<String> = arrayOf("*/*")

/**
 * Modifier order matters here. The minimum touch target is applied to the outer size, clip comes
 * before background and clickable so the ripple follows the rounded shape, and padding comes last
 * so the padded area is clickable too.
 */
@Composable
internal fun PointCloudToolbarButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .esMinimumTouchTarget()
            .clip(RoundedCornerShape(ESRadius.card))
            .background(PointCloudPanelColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label below it carries the meaning.
        Icon(imageVector = icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        // One line only, so a long label cannot make one toolbar button taller than the others.
        Text(text = label, color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * The caller owns the expanded flag. Picking an item calls only that action's onClick, and
 * onDismiss runs only on a dismiss request, so closing the menu after a pick is up to the action.
 */
@Composable
internal fun PointCloudFloatingMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<PointCloudMenuAction>,
    minWidth: Dp = 148.dp,
) {
    // The minimum width keeps a menu of short labels from collapsing to the label width; it
    // defaults to 148 dp.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, modifier = Modifier.widthIn(min = minWidth)) {
        // Items appear in list order; an empty list gives an empty menu.
        items.forEach { action ->
            DropdownMenuItem(
                text = { Text(action.label) },
                onClick = action.onClick,
                leadingIcon = { Icon(imageVector = action.icon, contentDescription = null) },
            )
        }
    }
}

/**
 * Reads a document picked through the system picker. The name is the provider's display name,
 * then the last path segment, then fallbackName; null when the document cannot be opened.
 */
internal fun readPickedDocument(context: Context, uri: Uri, fallbackName: String): Pair<String, ByteArray>? {
    // The cursor is closed by use. An empty cursor, a null cursor or a null DISPLAY_NAME all fall
    // through to the Uri's last path segment, and only when that is null too is fallbackName used.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment
        ?: fallbackName
    // Reads the whole document into memory. An exception while opening or reading, or a null
    // stream, makes the whole call return null, so the caller changes no state.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    return name to bytes
}

/**
 * The cast is unchecked, so a wrong T is not caught here and fails only where a value is later
 * read as T. A null receiver fails the cast at once.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> MutableState<*>?.typed(): MutableState<T> = this as MutableState<T>

/**
 * Shows a freshly imported cloud: the bytes become the source for processCurrent, the parsed
 * points the preview and their statistics the result.
 */
private fun showImportedPointCloud(
    name: String,
    bytes: ByteArray,
    reportAction: (String) -> Unit,
    fileName: MutableState<String>,
    pointCloudBytes: MutableState<ByteArray?>,
    plyText: MutableState<String?>,
    statusMessage: MutableState<String>,
    previewPoints: MutableState<List<PointCloudVertex>>,
    result: MutableState<TableResult?>,
) {
    // Parsing comes before any write, so a parser exception leaves every state as it was.
    val points = PointCloudToolkit.parsePointCloudBytes(name, bytes)
    fileName.value = name
    pointCloudBytes.value = bytes
    // Clears any earlier text source; processPointCloud prefers bytes in any case, so the imported
    // bytes become the only input.
    plyText.value = null
    previewPoints.value = points
    // Statistics are computed even for an empty list, so the result table is always replaced.
    result.value = PointCloudToolkit.stats(points).table
    // For example, 1200 parsed points give the import message with "1200 点", while zero points
    // give the could-not-read message naming the file.
    statusMessage.value = if (points.isEmpty()) "未能从 $name 读出点" else "已导入 $name · ${points.size} 点"
    // In the processing screen this reportAction shows a short Toast.
    reportAction("导入点云")
}

/** The system picker's result. A cancelled picker gives a null Uri and changes nothing. */
internal fun ModuleHostCallbacks.importPickedPointCloud(
    context: Context?,
    fileName: MutableState<*>?,
    pointCloudBytes: MutableState<*>?,
    reportAction: Function1<*, *>?,
    plyText: MutableState<*>?,
    statusMessage: MutableState<*>?,
    previewPoints: MutableState<*>?,
    result: MutableState<*>?,
    uri: Uri?,
): Any? {
    // Unit is returned in every case. A cancelled picker gives a null Uri and returns before any
    // read.
    if (context == null || uri == null) return Unit
    // fallbackName is used only when the provider gives neither a display name nor a path segment.
    // A failed read returns with no state changed.
    val (name, bytes) = readPickedDocument(context, uri, "point_cloud.ply") ?: return Unit
    // The picked file is kept in the local point-cloud folder, so it can be opened again by name.
    val saved = ProjectRepository(context).importPointCloud(name, bytes)
    // The name shown and parsed is the one the repository returns for the saved copy, not the
    // picked name. The bytes are the picked bytes, not read back again. Every typed() cast needs a
    // non-null state.
    @Suppress("UNCHECKED_CAST")
    showImportedPointCloud(saved.fileName, bytes, reportAction as (String) -> Unit, fileName.typed(), pointCloudBytes.typed(), plyText.typed(), statusMessage.typed(), previewPoints.typed(), result.typed())
    return Unit
}

/**
 * The processCurrent worker. Parses the imported bytes (or the PLY text when there are no
 * bytes), downsamples them by voxelSize and estimates cut and fill against planeZ on a gridSize
 * grid; the outcome is applied on the main handler.
 */
internal fun ModuleHostCallbacks.processPointCloud(
    startedAt: Long,
    mainHandler: Handler?,
    bytes: ByteArray?,
    fileName: String?,
    plyText: String?,
    voxelSize: Float,
    planeZ: Double,
    gridSize: Double,
    reportAction: Function1<*, *>?,
    isProcessing: MutableState<*>?,
    statusMessage: MutableState<*>?,
    previewPoints: MutableState<*>?,
    result: MutableState<*>?,
) {
    // A null file name becomes empty text, which the parsers then receive as the name.
    val name = fileName.orEmpty()
    // Parse, downsample and volume estimate all sit in one runCatching, so an exception in any of
    // them becomes a failure shown in the status instead of ending the thread.
    val outcome = runCatching {
        // Bytes win whenever present. Text is parsed only when bytes are null, and null text is
        // parsed as empty text.
        val points = if (bytes != null) PointCloudToolkit.parsePointCloudBytes(name, bytes) else PointCloudToolkit.parseTextPointCloud(name, plyText.orEmpty())
        val sampled = PointCloudToolkit.voxelDownsample(points, voxelSize)
        // The source count is kept so the status can show the reduction, for example 10000 → 2300
        // points.
        Triple(points.size, sampled, PointCloudToolkit.calcPlaneVolume(sampled, planeZ, gridSize))
    }
    // Compose states are written only inside the posted block, so they change on the handler's
    // main thread and never on the worker thread.
    mainHandler?.post {
        // Cleared first, on both success and failure, so the panel's buttons become enabled again
        // either way.
        isProcessing.typed<Boolean>().value = false
        outcome.onSuccess { (sourceCount, sampled, volume) ->
            previewPoints.typed<List<PointCloudVertex>>().value = sampled
            result.typed<TableResult?>().value = volume.table
            // Volumes get three decimals. The milliseconds run from the moment processCurrent
            // started the worker until this block runs, so they include the wait for the post.
            statusMessage.typed<String>().value = "降采样 $sourceCount → ${sampled.size} 点 · 挖方 %.3f m³ · 填方 %.3f m³ · %d ms".format(volume.cutVolume, volume.fillVolume, System.currentTimeMillis() - startedAt)
        }.onFailure { error ->
            statusMessage.typed<String>().value = "处理失败：${error.message}"
        }
        // Reported after both success and failure.
        @Suppress("UNCHECKED_CAST")
        (reportAction as (String) -> Unit)("降采样与土方估算")
    }
}

/**
 * Handles the downsample button. It checks that no worker is running and that a source exists,
 * marks the screen busy, and starts one thread running processPointCloud.
 */
internal fun processCurrent(
    reportAction: (String) -> Unit,
    isProcessing: MutableState<Boolean>,
    fileName: MutableState<String>,
    bytes: MutableState<ByteArray?>,
    plyText: MutableState<String?>,
    voxelSize: MutableState<String>,
    planeZ: MutableState<String>,
    gridSize: MutableState<String>,
    status: MutableState<String>,
    mainHandler: Handler,
    previewPoints: MutableState<List<PointCloudVertex>>,
    result: MutableState<TableResult?>,
) {
    // Makes a repeated call a no-op while a worker is running; the panel's buttons are also
    // disabled while processing.
    if (isProcessing.value) return
    // At least one of bytes or PLY text must be present. With neither, only the status changes.
    if (bytes.value == null && plyText.value == null) {
        status.value = "请先导入点云"
        return
    }
    // Set before the thread starts, so a second tap in the meantime returns at the check above.
    // Only processPointCloud's posted block clears it.
    isProcessing.value = true
    // The worker gets the bytes, text and parsed parameters as they are now, so edits made after
    // this call do not affect this run.
    status.value = "正在处理 ${fileName.value}…"
    // Unreadable parameters fall back to the panel's defaults.
    Thread(
        PointCloudProcessWorker(
            System.currentTimeMillis(), mainHandler, bytes.value, fileName.value, plyText.value,
            voxelSize.value.toFloatOrNull() ?: 0.5f, planeZ.value.toDoubleOrNull() ?: 0.0, gridSize.value.toDoubleOrNull() ?: 1.0,
            reportAction, isProcessing, status, previewPoints, result
        )
    ).start()
}

/** Runs one step on the previewed points; an empty preview only asks for an import. */
private fun onPreviewPoints(status: MutableState<String>, previewPoints: MutableState<List<PointCloudVertex>>, step: (List<PointCloudVertex>) -> Unit) {
    // Reads the list once, so the step works on the same snapshot it was given.
    val points = previewPoints.value
    // With an empty preview only the status is set, and step is never called.
    if (points.isEmpty()) status.value = "请先导入点云" else step(points)
}

/** Replaces the preview by transform(points) and shows the new statistics. */
private fun transformPreview(
    label: String,
    reportAction: (String) -> Unit,
    previewPoints: MutableState<List<PointCloudVertex>>,
    result: MutableState<TableResult?>,
    status: MutableState<String>,
    transform: (List<PointCloudVertex>) -> List<PointCloudVertex>,
) = onPreviewPoints(status, previewPoints) { points ->
    val changed = transform(points)
    // The new list replaces the preview, so later steps chain on it. For example, crop after
    // denoise works on the denoised points.
    previewPoints.value = changed
    // Statistics are recomputed from the changed list, not the old one.
    result.value = PointCloudToolkit.stats(changed).table
    // points is the list before the step, so a denoise from 1000 to 940 points shows "1000 → 940".
    status.value = "$label：${points.size} → ${changed.size} 点"
    // The label doubles as the reported action name.
    reportAction(label)
}

/** The voxel size doubles as the neighbour radius. */
internal fun denoiseCurrent(reportAction: (String) -> Unit, previewPoints: MutableState<List<PointCloudVertex>>, voxelSize: MutableState<String>, result: MutableState<TableResult?>, status: MutableState<String>) =
    transformPreview("去噪", reportAction, previewPoints, result, status) { PointCloudToolkit.radiusDenoise(it, voxelSize.value.toFloatOrNull() ?: 0.5f) }

/**
 * Takes no parameters, so the same preview always crops the same way.
 */
internal fun cropCurrent(reportAction: (String) -> Unit, previewPoints: MutableState<List<PointCloudVertex>>, result: MutableState<TableResult?>, status: MutableState<String>) =
    transformPreview("裁剪", reportAction, previewPoints, result, status) { PointCloudToolkit.cropToCenter(it) }

/**
 * Replaces the preview with the registered points and refreshes the statistics like the other
 * transforms.
 */
internal fun registerCurrent(reportAction: (String) -> Unit, previewPoints: MutableState<List<PointCloudVertex>>, result: MutableState<TableResult?>, status: MutableState<String>) =
    transformPreview("配准", reportAction, previewPoints, result, status) { PointCloudToolkit.registerToOrigin(it) }

/**
 * Reads the preview without changing it; only the result table and status are replaced.
 */
internal fun measureCurrent(reportAction: (String) -> Unit, previewPoints: MutableState<List<PointCloudVertex>>, result: MutableState<TableResult?>, status: MutableState<String>) =
    onPreviewPoints(status, previewPoints) { points ->
        val measurement = PointCloudToolkit.measure(points)
        // The measurement table replaces whatever result was shown before, so exports that follow
        // use it.
        result.value = measurement.table
        // Diagonal distance and footprint area are both shown with three decimals, in metres and
        // square metres.
        status.value = "测量：对角线 %.3f m · 面积 %.3f m²".format(measurement.distance, measurement.footprintArea)
        reportAction("距离/面积测量")
    }

/**
 * Reads the preview without changing it, and shows the local analysis as the result.
 */
internal fun identifyCurrent(reportAction: (String) -> Unit, previewPoints: MutableState<List<PointCloudVertex>>, result: MutableState<TableResult?>, status: MutableState<String>) =
    onPreviewPoints(status, previewPoints) { points ->
        val analysis = PointCloudToolkit.localAnalysis(points)
        // The analysis table replaces any earlier result.
        result.value = analysis.table
        // The status quotes the last cell of the analysis table's last row.
        status.value = "识别：${analysis.table.rows.last().last()}"
        reportAction("识别")
    }

/**
 * Writes the preview as ASCII OBJ on the calling thread and shows its statistics under a model
 * title.
 */
internal fun modelCurrent(reportAction: (String) -> Unit, context: Context, previewPoints: MutableState<List<PointCloudVertex>>, status: MutableState<String>, result: MutableState<TableResult?>) =
    onPreviewPoints(status, previewPoints) { points ->
        val saved = ProjectRepository(context).savePointCloudText("point_cloud_model_${System.currentTimeMillis()}.obj", PointCloudToolkit.encodeAsciiObj(points))
        // Statistics come from the saved points, so the table matches the file.
        val table = PointCloudToolkit.stats(points).table
        // copy keeps the columns and rows, replaces the title and appends the model file name as
        // one more summary pair.
        result.value = table.copy(title = "点云建模", summary = table.summary + ("模型文件" to saved.fileName))
        // Reports the name the repository returned.
        status.value = "已建模并保存 ${saved.fileName}"
        reportAction("建模")
    }

/**
 * Saves the preview as ASCII PLY; the result table is left as it is.
 */
internal fun saveProcessed(reportAction: (String) -> Unit, context: Context, previewPoints: MutableState<List<PointCloudVertex>>, status: MutableState<String>) =
    onPreviewPoints(status, previewPoints) { points ->
        val saved = ProjectRepository(context).savePointCloudText("point_cloud_processed_${System.currentTimeMillis()}.ply", PlyPointCloudExporter.encodeAscii(points))
        // The status shows the saved name and the number of points written.
        status.value = "已保存 ${saved.fileName} · ${points.size} 点"
        reportAction("保存 PLY")
    }

/** format is "txt" or "pdf". */
internal fun exportResult(reportAction: (String) -> Unit, context: Context, result: MutableState<TableResult?>, status: MutableState<String>, format: String) {
    val table = result.value
    // With nothing shown, only the status changes and no file is written.
    if (table == null) {
        status.value = "暂无可导出的结果"
        return
    }
    val repository = ProjectRepository(context)
    // A table titled T gives "T_<millis>", followed by the extension chosen below.
    val baseName = "${table.title}_${System.currentTimeMillis()}"
    // Only the exact string "pdf" gives a PDF; any other value, including "PDF", saves text.
    val saved = if (format == "pdf") repository.saveResultPdf("$baseName.pdf", table) else repository.saveExportText("$baseName.txt", TableResultExporter.toText(table))
    // Reports the name the repository returned.
    status.value = "已导出 ${saved.fileName}"
    reportAction("导出报表")
}

/**
 * Needs the RowScope receiver for weight(1f), which splits the row evenly among the three fields.
 */
@Composable
private fun RowScope.PointCloudParameterField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The label sits above its field with a 4 dp gap.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, color = PointCloudMutedText, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        // 40 dp keeps the three fields compact inside the panel.
        ESFormTextField(value = value, onValueChange = onValueChange, minHeight = 40.dp)
    }
}

/**
 * Holds no state. Every value and callback comes from the caller, so the panel shows whatever the
 * states held at the last recomposition.
 */
@Composable
private fun PointCloudParameterPanel(
    voxelSize: String,
    onVoxelSizeChange: (String) -> Unit,
    planeZ: String,
    onPlaneZChange: (String) -> Unit,
    gridSize: String,
    onGridSizeChange: (String) -> Unit,
    processing: Boolean,
    onDownsample: () -> Unit,
    onDenoise: () -> Unit,
    onCrop: () -> Unit,
    onRegister: () -> Unit,
    onMeasure: () -> Unit,
) {
    // The rounded panel spans the full width on the dark panel colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ESRadius.panel))
            .background(PointCloudPanelColor)
            .padding(ESSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.sm),
    ) {
        // Edits reach the states straight away, but processCurrent parses them only when a run
        // starts.
        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
            // The voxel size also serves as denoiseCurrent's neighbour radius.
            PointCloudParameterField("体素尺寸 (m)", voxelSize, onVoxelSizeChange)
            // The plane height is what cut and fill are measured against.
            PointCloudParameterField("切面标高 (m)", planeZ, onPlaneZChange)
            // The grid size sets the cell size for the cut and fill estimate.
            PointCloudParameterField("网格尺寸 (m)", gridSize, onGridSizeChange)
        }
        // While the worker runs, the quick actions wait for it.
        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // Buttons appear in this order. Each description string is also the button's content
            // description.
            listOf(
                Triple(Icons.Outlined.Layers, "降采样", onDownsample),
                Triple(Icons.Filled.CheckCircle, "去噪", onDenoise),
                Triple(Icons.Outlined.OpenInFull, "裁剪", onCrop),
                Triple(Icons.Filled.AutoAwesome, "配准", onRegister),
                Triple(Icons.Filled.Calculate, "测量", onMeasure),
            ).forEach { (icon, description, onClick) ->
                ESCircleIconButton(icon = icon, contentDescription = description, enabled = !processing, tint = Color.White, background = Color(0xFF2D333B), onClick = onClick)
            }
            // Shown only while a worker runs, next to the disabled buttons.
            if (processing) Text(text = "处理中…", color = PointCloudMutedText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Re-runs the parameter panel with the values and callbacks it carries. */
internal fun ModuleHostCallbacks.composePointCloudParameterPanel(
    voxelSize: String?,
    onVoxelSizeChange: Function1<*, *>?,
    planeZ: String?,
    onPlaneZChange: Function1<*, *>?,
    gridSize: String?,
    onGridSizeChange: Function1<*, *>?,
    processing: Boolean,
    onDownsample: Function0<*>?,
    onDenoise: Function0<*>?,
    onCrop: Function0<*>?,
    onRegister: Function0<*>?,
    onMeasure: Function0<*>?,
    changed: Int,
    default: Int,
    composer: Composer?,
    changedAll: Int,
): Any? {
    // The casts are unchecked, so a callback of the wrong type fails only when it is invoked. Null
    // values for the text parameters show as empty fields.
    @Suppress("UNCHECKED_CAST")
    val content: @Composable () -> Unit = {
        PointCloudParameterPanel(
            voxelSize.orEmpty(), onVoxelSizeChange as (String) -> Unit,
            planeZ.orEmpty(), onPlaneZChange as (String) -> Unit,
            gridSize.orEmpty(), onGridSizeChange as (String) -> Unit,
            processing,
            onDownsample as () -> Unit, onDenoise as () -> Unit, onCrop as () -> Unit, onRegister as () -> Unit, onMeasure as () -> Unit,
        )
    }
    // Passes changed with its lowest bit set.
    return runComposable(composer, changed or 1, content)
}

/** Rotatable 3D preview: dragging turns the cloud, nearer points are drawn brighter and last. */
@Composable
private fun PointCloudPreview(points: List<PointCloudVertex>, modifier: Modifier = Modifier) {
    // Starts from a tilted view. Both angles live only in this composition, so a new screen resets
    // them.
    var rotationX by remember { mutableFloatStateOf(-28f) }
    var rotationY by remember { mutableFloatStateOf(35f) }
    // Keyed on the points and both angles, so every drag step and every new list reprojects, while
    // other recompositions reuse the projection.
    val projection = remember(points, rotationX, rotationY) { PointCloudPreviewModel.project3D(points, rotationX, rotationY) }
    Box(modifier.clip(RoundedCornerShape(ESRadius.card)).background(Color(0xFF0B0F14))) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A horizontal drag turns about Y by 0.4 per pixel, so 100 px adds 40. A
                    // vertical drag changes X the other way, and X is clamped: at 80, a 50 px
                    // upward drag gives 100, which becomes 89. Y is never bounded.
                    detectDragGestures { change, drag ->
                        change.consume()
                        rotationY += drag.x * 0.4f
                        rotationX = (rotationX - drag.y * 0.4f).coerceIn(-89f, 89f)
                    }
                }
        ) {
            // Points are inset from the edges. With a 1000 px wide canvas and a 40 px padding, an
            // xRatio of 0.5 lands at 40 + 0.5 × 920 = 500.
            val padding = 16.dp.toPx()
            val radius = 1.5.dp.toPx()
            // A null projection draws nothing, and the label below then shows the empty-state
            // text.
            projection?.points?.forEach { point ->
                val shade = 0.45f + 0.55f * point.depthRatio
                // shade runs from 0.45 at depthRatio 0 to 1.0 at depthRatio 1. For example, a red
                // channel of 200 at depth 0 becomes 200 / 255 × 0.45 ≈ 0.35.
                drawCircle(
                    color = Color(point.r / 255f * shade, point.g / 255f * shade, point.b / 255f * shade),
                    radius = radius,
                    center = Offset(padding + point.xRatio * (size.width - 2 * padding), padding + point.yRatio * (size.height - 2 * padding)),
                )
            }
        }
        // Shows the projection's sampled-count text, or the placeholder when there is no
        // projection.
        Text(
            text = projection?.let { "${it.sampledRatioText} 点" } ?: "暂无点云",
            color = PointCloudMutedText,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.align(Alignment.TopStart).padding(ESSpacing.sm),
        )
    }
}

/** A TableResult as a title, a header row, the rows (ResultRowItem) and the summary lines. */
@Composable
internal fun ViewerResultTable(result: TableResult, columnWidths: List<Dp>, modifier: Modifier = Modifier) {
    // The title, header row and body share one rounded surface.
    Column(modifier.clip(RoundedCornerShape(ESRadius.card)).background(ESColors.surface)) {
        Text(text = result.title, color = ESColors.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp))
        Row(Modifier.background(ESColors.surfaceMuted)) {
            // Widths are matched to columns by index. Columns without a width get 120 dp, so three
            // columns with two widths give the third 120 dp.
            result.columns.forEachIndexed { index, column ->
                Text(
                    text = column,
                    color = ESColors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.width(columnWidths.getOrElse(index) { 120.dp }).padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        // fill = false lets the list be shorter than the space left but never taller, so a short
        // table does not stretch.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // Rows and summary pairs sit in one lazy list and scroll together, with all rows
            // first.
            items(result.rows.size) { index -> ResultRowItem(result.rows, result, columnWidths)(this, index) }
            items(result.summary.size) { index ->
                val (key, value) = result.summary[index]
                // Each summary pair is shown as key and value on its own line.
                Text(text = "$key：$value", color = ESColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            }
        }
    }
}

@Composable
private fun PointCloudHeader(title: String, subtitle: String, onBack: () -> Unit) {
    // The back button sits left of the title and subtitle.
    Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        ESCircleIconButton(icon = ESIcons.back, contentDescription = "返回", tint = Color.White, background = PointCloudPanelColor, onClick = onBack)
        Column {
            Text(text = title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // The subtitle is kept to one line so a long file name cannot push the layout down.
            Text(text = subtitle, color = PointCloudMutedText, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/**
 * All state is remembered here and shared by reference with the picker callback, the workbench and
 * the worker, so a write from any of them recomposes this screen.
 */
@Composable
internal fun PointCloudProcessDemo(projectFileName: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Remembered so one repository serves every recomposition.
    val repository = remember { ProjectRepository(context) }
    // The handler's looper is the main looper, which is why the worker's posted results run on the
    // main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Starts with the name passed in; later imports replace it.
    val fileName = remember { mutableStateOf(projectFileName) }
    val pointCloudBytes = remember { mutableStateOf<ByteArray?>(null) }
    val plyText = remember { mutableStateOf<String?>(null) }
    // These defaults, 0.5, 0 and 1, match the fallbacks processCurrent uses for unreadable text.
    val voxelSize = remember { mutableStateOf("0.5") }
    val planeZ = remember { mutableStateOf("0") }
    val gridSize = remember { mutableStateOf("1") }
    // The starting status prompts for an import, either a local file or a system file.
    val statusMessage = remember { mutableStateOf("请导入点云：本地文件或系统文件") }
    val previewPoints = remember { mutableStateOf<List<PointCloudVertex>>(emptyList()) }
    val result = remember { mutableStateOf<TableResult?>(null) }
    // Shared with the worker, which clears it, and read by the panel to disable its buttons.
    val isProcessing = remember { mutableStateOf(false) }
    val showOpenMenu = remember { mutableStateOf(false) }
    // Opens the local-file dialog at the end of this function.
    val showLocalFilePicker = remember { mutableStateOf(false) }
    val showPreprocessMenu = remember { mutableStateOf(false) }
    val showMeasureMenu = remember { mutableStateOf(false) }
    val showExportMenu = remember { mutableStateOf(false) }
    // Remembered without a key, so the Toast keeps the context captured the first time.
    val reportAction: (String) -> Unit = remember { { action -> Toast.makeText(context, action, Toast.LENGTH_SHORT).show() } }
    // The cast makes the forwarding callback usable as the launcher's (Uri?) -> Unit.
    @Suppress("UNCHECKED_CAST")
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        PointCloudPickerCallback(context, fileName, pointCloudBytes, reportAction, plyText, statusMessage, previewPoints, result) as (Uri?) -> Unit
    )

    // Reruns whenever projectFileName changes. A name the repository cannot find leaves the
    // starting state in place.
    LaunchedEffect(projectFileName) {
        // The file is read inside the effect and its bytes are imported without a new copy, unlike
        // a system pick.
        repository.findPointCloudFile(projectFileName)?.let { file ->
            showImportedPointCloud(file.name, file.readBytes(), reportAction, fileName, pointCloudBytes, plyText, statusMessage, previewPoints, result)
        }
    }

    // The workbench receives the same state objects, so its menus and actions write the states
    // this screen shows.
    val workbench = PointCloudProcessDemoRowContent(
        reportAction, context, picker, showOpenMenu, showLocalFilePicker, mainHandler, showPreprocessMenu, isProcessingPointCloud = isProcessing,
        fileName = fileName, pointCloudBytes = pointCloudBytes, plyText = plyText, voxelSize = voxelSize, planeZ = planeZ, gridSize = gridSize,
        statusMessage = statusMessage, previewPoints = previewPoints, result = result, showMeasureMenu = showMeasureMenu, showExportMenu = showExportMenu
    )
    // The same lambda drives the panel's downsample button.
    val process = { processCurrent(reportAction, isProcessing, fileName, pointCloudBytes, plyText, voxelSize, planeZ, gridSize, statusMessage, mainHandler, previewPoints, result) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(ESSpacing.md),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A blank name shows the not-imported placeholder instead.
        PointCloudHeader("点云处理", fileName.value.ifBlank { "未导入点云" }, onBack)
        // Scrolls horizontally so a toolbar wider than the screen stays reachable.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
            // PointCloudWorkbench is a member extension, so it needs workbench as the receiver.
            with(workbench) { PointCloudWorkbench() }
        }
        // A fresh panel content with fresh lambdas is built on each recomposition and invoked
        // directly with the current composer. The two trailing zeros fill changed and default.
        @Suppress("UNCHECKED_CAST")
        (
            PointCloudParameterPanelContent(
                voxelSize.value, { value: String -> voxelSize.value = value },
                planeZ.value, { value: String -> planeZ.value = value },
                gridSize.value, { value: String -> gridSize.value = value },
                isProcessing.value,
                process,
                { denoiseCurrent(reportAction, previewPoints, voxelSize, result, statusMessage) },
                { cropCurrent(reportAction, previewPoints, result, statusMessage) },
                { registerCurrent(reportAction, previewPoints, result, statusMessage) },
                { measureCurrent(reportAction, previewPoints, result, statusMessage) },
                0, 0
            ) as Function2<Composer, Int, Any?>
        ).invoke(currentComposer, 0)
        // The preview has a fixed height of 240 dp, and the result table takes the rest of the
        // height.
        PointCloudPreview(previewPoints.value, Modifier.fillMaxWidth().height(240.dp))
        // The status line reflects whichever action wrote last.
        Text(text = statusMessage.value, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        // weight(1f) gives the table the space left over, even when there is no result.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The first two columns get 150 dp and 170 dp; any further columns fall back to 120
            // dp.
            result.value?.let { ViewerResultTable(it, listOf(150.dp, 170.dp)) }
        }
    }

    // The dialog is composed only while the flag is set.
    if (showLocalFilePicker.value) {
        // Remembered inside the if, so the list is forgotten when the dialog closes and read again
        // when it reopens.
        val files = remember { repository.listPointCloudFiles() }
        // Picking closes the dialog first, then imports the local file as it is, with no new copy
        // saved.
        LocalFilePickerDialog("本地点云", "暂无本地点云文件", files, onDismiss = { showLocalFilePicker.value = false }) { item ->
            showLocalFilePicker.value = false
            // A failed read or parse here is not caught.
            showImportedPointCloud(item.fileName, item.file.readBytes(), reportAction, fileName, pointCloudBytes, plyText, statusMessage, previewPoints, result)
        }
    }
}

/**
 * A read-only viewer. It only parses directly browsable files off the main thread and shows the
 * preview and statistics, without any processing.
 */
@Composable
internal fun PointCloudViewerDemo(projectFileName: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val repository = remember { ProjectRepository(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Delegated states with no sharing, because nothing outside this screen writes them.
    var fileName by remember { mutableStateOf(projectFileName) }
    var points by remember { mutableStateOf<List<PointCloudVertex>>(emptyList()) }
    var stats by remember { mutableStateOf<PointCloudToolkit.Stats?>(null) }
    var policyText by remember { mutableStateOf("") }
    // The starting status invites opening a PLY, OBJ or LAS file.
    var status by remember { mutableStateOf("打开 PLY / OBJ / LAS 点云文件浏览") }

    // Files over the direct-browse limit, and other formats, are not parsed; the policy text says
    // what to do instead.
    fun open(name: String, sizeBytes: Long, readBytes: () -> ByteArray) {
        // The previous cloud and statistics are cleared before the check, so a file that cannot be
        // browsed never leaves an older cloud showing.
        fileName = name
        policyText = PointCloudToolkit.directBrowsePolicyText(name, sizeBytes)
        points = emptyList()
        stats = null
        // The size is the file length or the picked byte count, checked together with the name.
        if (!PointCloudToolkit.canBrowseDirectly(name, sizeBytes)) {
            status = "未解析 $name"
            return
        }
        // The parsing status stays until the posted result replaces it.
        status = "正在解析 $name…"
        // readBytes runs on this thread, so a repository file is read off the main thread; picked
        // bytes are already in memory.
        Thread {
            // A read failure and a parse failure both end up in the same failure status.
            val parsed = runCatching { PointCloudToolkit.parsePointCloudBytes(name, readBytes()) }
            // Results are applied on the main thread.
            mainHandler.post {
                parsed.onSuccess {
                    points = it
                    stats = PointCloudToolkit.stats(it)
                    status = "已载入 $name · ${it.size} 点"
                }.onFailure { status = "解析失败：${it.message}" }
            }
        }.start()
    }

    // A cancelled pick, with a null Uri, or a failed read does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readPickedDocument(context, uri, "point_cloud.ply")?.let { (name, bytes) -> open(name, bytes.size.toLong()) { bytes } }
    }
    // Keyed on projectFileName. A blank name skips the lookup and keeps the opening prompt.
    LaunchedEffect(projectFileName) {
        if (projectFileName.isNotBlank()) {
            val file = repository.findPointCloudFile(projectFileName)
            // A missing file only sets the status. A found one goes through the same open path as
            // a picked one.
            if (file == null) status = "未找到点云文件 $projectFileName" else open(file.name, file.length()) { file.readBytes() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(ESSpacing.md),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header takes the remaining width, and the open button keeps its own size at the
        // right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { PointCloudHeader("点云浏览", fileName.ifBlank { "未打开文件" }, onBack) }
            // Launches the picker with every document type; the parser decides the format.
            PointCloudToolbarButton("打开", ESIcons.open) { picker.launch(pointCloudOpenMimeTypes()) }
        }
        // Shown only after open has set a policy text.
        if (policyText.isNotBlank()) Text(text = policyText, color = PointCloudMutedText, style = MaterialTheme.typography.bodySmall)
        Text(text = status, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        // The preview takes all the height left, with the statistics table below it.
        PointCloudPreview(points, Modifier.fillMaxWidth().weight(1f))
        // The table appears only after a successful parse and is capped at 320 dp.
        stats?.let { ViewerResultTable(it.table, listOf(120.dp, 220.dp), Modifier.fillMaxWidth().heightIn(max = 320.dp)) }
    }
}

/** A dialog listing local files of one kind; picking one hands it to [onPick]. */
@Composable
internal fun LocalFilePickerDialog(title: String, emptyText: String, files: List<LocalFileItem>, onDismiss: () -> Unit, onPick: (LocalFileItem) -> Unit) {
    // The only button is a cancel that calls onDismiss, and picking an item does not close the
    // dialog by itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            if (files.isEmpty()) {
                // Shown instead of a list when there are no files.
                Text(emptyText, color = ESColors.textSecondary)
            } else {
                // The list scrolls once it passes 360 dp.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The whole row is clickable and hands its item to onPick. The size is
                    // formatted by the repository, and the date is left empty.
                    files.forEach { item ->
                        ESFileListItem(
                            name = item.fileName,
                            type = item.category,
                            size = ProjectRepository.formatFileSize(item.sizeBytes),
                            date = "",
                            modifier = Modifier.fillMaxWidth().clickable { onPick(item) },
                        )
                    }
                }
            }
        },
    )
}
