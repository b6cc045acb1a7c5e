/*
 * Shows a DXF drawing viewer, taking files from the system document picker or from the app's local
 * files. Bytes that look like binary DWG are rejected; everything else is parsed by DxfParser into
 * one document. That document is drawn on a canvas and listed as a table, and it is the shared
 * state: changing it resets zoom and pan, recomputes the extent and rebuilds the table. Drawing
 * fits the extent into the padded canvas, centres it with Y pointing up, then applies the user's
 * zoom and pan.
 */
package cn.ixvotra.app.ui.module

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.domain.dxf.DxfParser
import cn.ixvotra.app.ui.design.ESCapsuleButton
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.design.ESSpacing
import kotlin.math.max
import kotlin.math.min

/**
 * Axis-aligned bounds in drawing units; a null extent stands for a drawing with no coordinates.
 */
private data class DxfExtent(val minX: Double, val maxX: Double, val minY: Double, val maxY: Double)

/** Box around every coordinate the drawing uses, circles and arcs by their full radius. */
private fun dxfExtent(entities: List<DxfParser.Entity>): DxfExtent? {
    /**
     * Each start, end and vertex adds one x and one y. Each entity with a centre adds centre ±
     * radius on both axes, so an arc widens the box as if it were a full circle.
     */
    val xs = mutableListOf<Double>()
    val ys = mutableListOf<Double>()
    entities.forEach { entity ->
        (listOfNotNull(entity.start, entity.end) + entity.points).forEach { (x, y) ->
            xs += x
            ys += y
        }
        entity.center?.let { (x, y) ->
            val r = entity.radius ?: 0.0
            xs += x - r
            xs += x + r
            ys += y - r
            ys += y + r
        }
    }
    /**
     * With no coordinates, returning null makes the canvas draw nothing, instead of calling min on
     * an empty list, which would throw.
     */
    if (xs.isEmpty()) return null
    return DxfExtent(xs.min(), xs.max(), ys.min(), ys.max())
}

/** The drawing fitted into the canvas (Y up); pinch zooms and drag pans. */
@Composable
private fun DxfDrawing(document: DxfParser.Document?, modifier: Modifier = Modifier) {
    // Keyed on document, so opening another drawing restores zoom 1 and zero pan.
    var zoom by remember(document) { mutableFloatStateOf(1f) }
    var pan by remember(document) { mutableStateOf(Offset.Zero) }
    val extent = remember(document) { document?.let { dxfExtent(it.entities) } }
    val textMeasurer = rememberTextMeasurer()
    Canvas(
        modifier
            .clip(RoundedCornerShape(ESRadius.card))
            .background(ESColors.surface)
            .border(1.dp, ESColors.stroke, RoundedCornerShape(ESRadius.card))
            .pointerInput(document) {
                detectTransformGestures { _, dragged, scaled, _ ->
                    zoom = (zoom * scaled).coerceIn(0.1f, 50f)
                    pan += dragged
                }
            }
    ) {
        // With no extent (no document or no coordinates), the canvas shows only its background and
        // border.
        val box = extent ?: return@Canvas
        val padding = 24.dp.toPx()
        // The 1e-6 floor keeps a zero-width or zero-height drawing, such as a single point or a
        // vertical line, from dividing by zero.
        val spanX = max(box.maxX - box.minX, 1e-6)
        val spanY = max(box.maxY - box.minY, 1e-6)
        // Example: on a 400×300 px canvas with 24 px padding, 352×252 px are free. A drawing
        // 100×50 units wide gives min(3.52, 5.04) = 3.52 px per unit, so width limits the fit, and
        // zoom then multiplies it.
        val scale = min((size.width - 2 * padding) / spanX, (size.height - 2 * padding) / spanY) * zoom
        val midX = (box.minX + box.maxX) / 2
        val midY = (box.minY + box.maxY) / 2
        // Maps a drawing point to canvas pixels: offset from the extent's middle, scaled, Y
        // negated because screen Y grows downward, then shifted by the canvas centre and the pan.
        fun screen(point: Pair<Double, Double>) = Offset(
            center.x + ((point.first - midX) * scale).toFloat() + pan.x,
            center.y - ((point.second - midY) * scale).toFloat() + pan.y,
        )
        val color = ESColors.primary
        val stroke = Stroke(width = 1.5.dp.toPx())
        document?.entities?.forEach { entity ->
            when (entity.type) {
                // Lines missing either endpoint are skipped.
                DxfParser.EntityType.LINE -> if (entity.start != null && entity.end != null) {
                    drawLine(color, screen(entity.start), screen(entity.end), stroke.width)
                }
                DxfParser.EntityType.CIRCLE -> entity.center?.let { c ->
                    drawCircle(color, radius = ((entity.radius ?: 0.0) * scale).toFloat(), center = screen(c), style = stroke)
                }
                DxfParser.EntityType.ARC -> entity.center?.let { c ->
                    // DXF arcs run counter-clockwise from +X; with Y pointing down on screen the
                    // sweep starts at -end and runs clockwise back to -start.
                    val r = ((entity.radius ?: 0.0) * scale).toFloat()
                    val start = entity.startAngle ?: 0.0
                    // An end angle below the start is raised by 360 so the sweep stays positive.
                    // For example, start 350 and end 10 give end 370 and a 20° sweep. A missing
                    // end equals start, which gives a zero sweep.
                    val end = (entity.endAngle ?: start).let { if (it < start) it + 360.0 else it }
                    val arcCenter = screen(c)
                    drawArc(color, startAngle = (-end).toFloat(), sweepAngle = (end - start).toFloat(), useCenter = false, topLeft = Offset(arcCenter.x - r, arcCenter.y - r), size = Size(2 * r, 2 * r), style = stroke)
                }
                // Path entities need at least two points, and splines are drawn as straight
                // segments through their points.
                DxfParser.EntityType.LWPOLYLINE, DxfParser.EntityType.POLYLINE, DxfParser.EntityType.SPLINE -> if (entity.points.size >= 2) {
                    val path = Path()
                    entity.points.forEachIndexed { index, point ->
                        val p = screen(point)
                        if (index == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                    }
                    // close() adds the segment from the last point back to the first.
                    if (entity.closed) path.close()
                    drawPath(path, color, style = stroke)
                }
                // Points and inserts are marked at their start position by a filled dot of fixed 2
                // dp radius that does not grow with zoom.
                DxfParser.EntityType.POINT, DxfParser.EntityType.INSERT -> entity.start?.let { drawCircle(color, radius = 2.dp.toPx(), center = screen(it)) }
                DxfParser.EntityType.TEXT, DxfParser.EntityType.MTEXT -> entity.start?.let {
                    // Text is placed with its top-left at the insertion point at a fixed 12 sp,
                    // whatever the zoom; null text is measured as an empty string.
                    drawText(textMeasurer.measure(entity.text.orEmpty(), TextStyle(color = ESColors.textPrimary, fontSize = 12.sp)), topLeft = screen(it))
                }
                else -> Unit
            }
        }
    }
}

@Composable
internal fun DwgViewerWorkspace() {
    val context = LocalContext.current
    val repository = remember { ProjectRepository(context) }
    var document by remember { mutableStateOf<DxfParser.Document?>(null) }
    var message by remember { mutableStateOf("选择 ASCII DXF 图纸查看实体与图层") }
    // document, message and showLocalFiles are the screen's whole state, and open() writes the
    // first two.
    var showLocalFiles by remember { mutableStateOf(false) }

    // Both file sources end here. A rejected file clears the document so that an earlier drawing
    // does not stay on screen.
    fun open(name: String, bytes: ByteArray) {
        // A DWG starts with its version tag ("AC1015", "AC1032", ...) and is binary.
        if (name.endsWith(".dwg", ignoreCase = true) || bytes.copyOfRange(0, min(4, bytes.size)).toString(Charsets.US_ASCII) == "AC10") {
            document = null
            message = "$name 是 DWG 二进制图纸，暂不能直接读取，请另存为 ASCII DXF 后打开"
            return
        }
        // The bytes are decoded as UTF-8 before parsing, and totalEntities decides between the
        // empty-result message and the success message.
        val parsed = DxfParser.parse(bytes.toString(Charsets.UTF_8))
        document = parsed
        message = if (parsed.totalEntities == 0) "$name 中没有可识别的实体" else "已解析 $name · ${parsed.totalEntities} 个实体"
    }

    // A cancelled picker gives a null uri and nothing changes; a null result from
    // readPickedDocument likewise leaves the state as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readPickedDocument(context, uri, "drawing.dxf")?.let { (name, bytes) -> open(name, bytes) }
    }
    // Rebuilt only when the document changes; a null table is simply not shown.
    val table = remember(document) { document?.toTable() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ESColors.background)
            .padding(ESSpacing.page),
        verticalArrangement = Arrangement.spacedBy(ESSpacing.md),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(ESSpacing.sm)) {
            // The picker accepts any MIME type, so the DWG/DXF decision is left to open().
            ESCapsuleButton(text = "系统文件", icon = ESIcons.open) { picker.launch(arrayOf("*/*")) }
            ESCapsuleButton(text = "本地文件", icon = ESIcons.files) { showLocalFiles = true }
        }
        Text(text = message, color = ESColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // weight(1f) gives the drawing whatever height remains after the buttons, the message and
        // the table.
        DxfDrawing(document, Modifier.fillMaxWidth().weight(1f))
        table?.let { ViewerResultTable(it, listOf(80.dp, 160.dp, 80.dp), Modifier.fillMaxWidth().heightIn(max = 360.dp)) }
    }

    if (showLocalFiles) {
        // The list is filtered to names ending in .dxf, in any letter case. Because this remember
        // leaves composition when the dialog closes, the list is read again each time the dialog
        // opens.
        val files = remember { repository.listLocalFiles().filter { it.fileName.endsWith(".dxf", ignoreCase = true) } }
        LocalFilePickerDialog("本地 DXF", "暂无本地 DXF 文件", files, onDismiss = { showLocalFiles = false }) { item ->
            showLocalFiles = false
            // The dialog is closed first, then the whole file is read into memory synchronously
            // and passed to open().
            open(item.fileName, item.file.readBytes())
        }
    }
}
