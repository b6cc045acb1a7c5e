/*
 * Builds the point-cloud workbench toolbar as Compose content placed in a row: import,
 * preprocessing, measurement and export buttons that each open a floating menu, plus direct
 * modelling and identification buttons. The class keeps no state of its own. Every menu flag, the
 * loaded file data, the numeric inputs, the preview points, the result and the status text live in
 * MutableState holders passed in by the caller. Clicks toggle those flags or pass the holders to
 * top-level action functions, which read and update the shared state. The parameters are kept as
 * fields so the composable can reach them.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.pointcloud.parser.PointCloudVertex
import cn.ixvotra.app.ui.design.ESIcons

/**
 * Each field is used only by the click handlers in the workbench.
 */
class PointCloudProcessDemoRowContent(
    private val reportAction: (String) -> Unit,
    private val context: Context,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showOpenMenu: MutableState<Boolean>,
    private val showLocalFilePicker: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val showPreprocessMenu: MutableState<Boolean>,
    private val isProcessingPointCloud: MutableState<Boolean>,
    private val fileName: MutableState<String>,
    private val pointCloudBytes: MutableState<ByteArray?>,
    private val plyText: MutableState<String?>,
    private val voxelSize: MutableState<String>,
    private val planeZ: MutableState<String>,
    private val gridSize: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val previewPoints: MutableState<List<PointCloudVertex>>,
    private val result: MutableState<TableResult?>,
    private val showMeasureMenu: MutableState<Boolean>,
    private val showExportMenu: MutableState<Boolean>
) {
    /**
     * Because this is a RowScope extension, it can only be called inside a Row, and the buttons
     * and boxes appear as row children in the order written here.
     */
    @Composable
    fun RowScope.PointCloudWorkbench() {
        // The Box stacks a toolbar button with its menu, so the menu is composed alongside the
        // button that opens it.
        Box {
            // The click only sets the flag to open the menu; showing or hiding the menu follows
            // from recomposition on showOpenMenu.
            PointCloudToolbarButton("导入", ESIcons.open) { showOpenMenu.value = true }
            // Every item clears its own menu flag before its action, so the menu closes whether
            // the action finishes or not. "系统文件" launches the picker with
            // pointCloudOpenMimeTypes(); the chosen Uri goes to the callback registered with the
            // launcher, not back here. "本地文件" only sets showLocalFilePicker for other code to
            // react to.
            PointCloudFloatingMenu(
                expanded = showOpenMenu.value,
                onDismiss = { showOpenMenu.value = false },
                items = listOf(
                    PointCloudMenuAction("本地文件", ESIcons.files) { showOpenMenu.value = false; showLocalFilePicker.value = true },
                    PointCloudMenuAction("系统文件", ESIcons.open) { showOpenMenu.value = false; picker.launch(pointCloudOpenMimeTypes()) }
                ),
                minWidth = 176.dp
            )
        }
        // The preprocessing menu sets no minWidth, so PointCloudFloatingMenu's default applies.
        Box {
            PointCloudToolbarButton("预处理", Icons.Outlined.Layers) { showPreprocessMenu.value = true }
            // Each action receives only the state holders it reads or writes. Downsampling is the
            // only one given the raw bytes, the PLY text, the processing flag and the handler.
            PointCloudFloatingMenu(
                expanded = showPreprocessMenu.value,
                onDismiss = { showPreprocessMenu.value = false },
                items = listOf(
                    PointCloudMenuAction("降采样", Icons.Outlined.Layers) { showPreprocessMenu.value = false; processCurrent(reportAction, isProcessingPointCloud, fileName, pointCloudBytes, plyText, voxelSize, planeZ, gridSize, statusMessage, mainHandler, previewPoints, result) },
                    PointCloudMenuAction("去噪", Icons.Filled.CheckCircle) { showPreprocessMenu.value = false; denoiseCurrent(reportAction, previewPoints, voxelSize, result, statusMessage) },
                    PointCloudMenuAction("裁剪", Icons.Outlined.OpenInFull) { showPreprocessMenu.value = false; cropCurrent(reportAction, previewPoints, result, statusMessage) },
                    PointCloudMenuAction("配准", Icons.Filled.AutoAwesome) { showPreprocessMenu.value = false; registerCurrent(reportAction, previewPoints, result, statusMessage) }
                )
            )
        }
        // The measurement menu uses a 196.dp minimum width, wider than the 176.dp import menu.
        Box {
            PointCloudToolbarButton("测量", Icons.Filled.Calculate) { showMeasureMenu.value = true }
            // "土方体积" calls processCurrent with exactly the same arguments as "降采样" in the
            // preprocessing menu.
            PointCloudFloatingMenu(
                expanded = showMeasureMenu.value,
                onDismiss = { showMeasureMenu.value = false },
                items = listOf(
                    PointCloudMenuAction("距离/面积测量", Icons.Filled.Calculate) { showMeasureMenu.value = false; measureCurrent(reportAction, previewPoints, result, statusMessage) },
                    PointCloudMenuAction("土方体积", Icons.Outlined.Layers) { showMeasureMenu.value = false; processCurrent(reportAction, isProcessingPointCloud, fileName, pointCloudBytes, plyText, voxelSize, planeZ, gridSize, statusMessage, mainHandler, previewPoints, result) }
                ),
                minWidth = 196.dp
            )
        }
        // Modelling and identification run straight from their buttons, with no menu or flag.
        PointCloudToolbarButton("建模", Icons.Outlined.OpenInFull) { modelCurrent(reportAction, context, previewPoints, statusMessage, result) }
        PointCloudToolbarButton("识别", Icons.Filled.AutoAwesome) { identifyCurrent(reportAction, previewPoints, result, statusMessage) }
        // Export closes its menu first. "PLY" saves the preview points through saveProcessed; both
        // report items call exportResult with the result holder and differ only in the "txt" or
        // "pdf" format string.
        Box {
            PointCloudToolbarButton("导出", Icons.Filled.Save) { showExportMenu.value = true }
            PointCloudFloatingMenu(
                expanded = showExportMenu.value,
                onDismiss = { showExportMenu.value = false },
                items = listOf(
                    PointCloudMenuAction("PLY", Icons.Filled.Save) { showExportMenu.value = false; saveProcessed(reportAction, context, previewPoints, statusMessage) },
                    PointCloudMenuAction("报表 TXT", ESIcons.results) { showExportMenu.value = false; exportResult(reportAction, context, result, statusMessage, "txt") },
                    PointCloudMenuAction("报表 PDF", ESIcons.save) { showExportMenu.value = false; exportResult(reportAction, context, result, statusMessage, "pdf") }
                )
            )
        }
    }
}
