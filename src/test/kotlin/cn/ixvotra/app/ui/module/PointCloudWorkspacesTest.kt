/*
 * Robolectric Compose tests drive the point-cloud processing and viewer screens end to end against
 * real files in app storage. pickerAnswering stands in for the activity-result owner, so the
 * system file picker yields a prepared file without starting an activity. The first test imports a
 * generated ASCII PLY and walks preprocessing, measurement, recognition, modelling and export by
 * tapping labels, checking the status texts after each step. It then checks what
 * ProjectRepository's export and point-cloud directories hold. The second test seeds a file
 * through the repository and opens the viewer by name.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.files.ProjectRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Answers every launched picker with the next of the given documents. */
internal fun pickerAnswering(vararg files: File) = object : ActivityResultRegistryOwner {
    // Each launch takes the next Uri in the order the files were given. A launch after the queue
    // is empty makes removeFirst throw NoSuchElementException.
    private val queue = ArrayDeque(files.map { Uri.fromFile(it) })
    override val activityResultRegistry = object : ActivityResultRegistry() {
        // No activity is ever started: the override goes straight to dispatchResult under the same
        // request code.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // This overload of dispatchResult takes the already-parsed output, so the contract's
            // parseResult is skipped. The contract's output type must therefore accept a Uri.
            dispatchResult(requestCode, queue.removeFirst())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class PointCloudWorkspacesTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * The repository only seeds and inspects files. The assertions assume the screens write into
     * the directories it reports.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = ProjectRepository(context)

    /**
     * The vertex count comes from lines.size, and the header always has seven lines with no
     * trailing newline after the last point. For example, ply(listOf("0 0 0")) puts "element
     * vertex 1" at index 2, which is what the processed-file check reads.
     */
    private fun ply(lines: List<String>) = "ply\nformat ascii 1.0\nelement vertex ${lines.size}\nproperty float x\nproperty float y\nproperty float z\nend_header\n" + lines.joinToString("\n")
    // A 4 × 4 grid at z = 1, each node with two neighbours 0.2 away, and one outlier: 49 points.
    private val grid = (0..3).flatMap { i -> (0..3).flatMap { j -> listOf("$i $j 1", "$i.2 $j 1", "$i $j.2 1") } } + "20 20 20"

    /**
     * Each label must match exactly one node, or onNodeWithText throws. Waiting for idle after
     * each click lets a menu opened by the first label compose before the next label is looked up.
     */
    private fun tap(vararg labels: String) = labels.forEach { rule.onNodeWithText(it).performClick(); rule.waitForIdle() }
    /**
     * This counts matching nodes rather than asserting existence, so expecting 1 also proves a
     * text is not duplicated.
     */
    private fun shown(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Each poll idles Robolectric's main looper so results posted from background work get run.
     * After 10 s waitUntil throws.
     */
    private fun awaitShown(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shown(text) > 0 }

    @Test
    fun importPreprocessMeasureIdentifyModelAndExport() {
        val scan = File(context.cacheDir, "scan.ply").apply { writeText(ply(grid)) }
        // The provider covers the whole screen, so its picker receives scan.ply on the first
        // launch.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerAnswering(scan)) { PointCloudProcessDemo("") } }

        tap("导入", "系统文件")
        // 49 is the 48 grid points plus the outlier, shown both in the status and in the count
        // label.
        assertEquals(listOf(1, 1), listOf(shown("已导入 scan.ply · 49 点"), shown("49 点")))
        tap("预处理", "去噪")
        assertEquals(listOf(1, 1), listOf(shown("去噪：49 → 48 点"), shown("48 点")))
        tap("预处理", "裁剪")
        assertEquals(1, shown("裁剪：48 → 12 点"))
        tap("预处理", "配准")
        // Two range labels read -0.600 ~ 0.600, so after registration two axes span 1.2 around
        // zero.
        assertEquals(2, shown("-0.600 ~ 0.600"))
        tap("测量", "距离/面积测量")
        // 1.440 m² equals the two 1.2-wide spans above multiplied, 1.2 × 1.2.
        assertEquals(1, shown("1.440 m²"))
        tap("识别")
        assertEquals(1, shown("以平面/地面类点云为主"))
        tap("建模")
        tap("导出", "PLY")
        // Matched as a substring because the saved name carries a generated suffix.
        assertEquals(1, shown("已保存 point_cloud_processed_", substring = true))

        // Downsampling starts again from the imported file: 16 voxels plus the outlier; all 17
        // cells lie above z = 0 (16 × 1 + 20 m³ cut).
        tap("预处理", "降采样")
        awaitShown("36.000")
        assertEquals(listOf(1, 1), listOf(shown("降采样 49 → 17 点", substring = true), shown("17")))
        // With the reference height at 2, the 16 grid cells at z = 1 are each 1 below it, giving
        // 16 fill. The outlier cell is 18 above it, giving 18 cut, and the net is 18 − 16 = 2. The
        // field is found as the only editable node showing "0".
        rule.onNode(hasSetTextAction() and hasText("0")).performTextReplacement("2")
        tap("测量", "土方体积")
        awaitShown("18.000")
        assertEquals(listOf(1, 1), listOf(shown("16.000"), shown("2.000")))
        tap("导出", "报表 TXT")
        tap("导出", "报表 PDF")

        // The export folder holds only the two reports; the PLY and OBJ went to the point-cloud
        // folder.
        val exports = repository.exportDirectory().listFiles()!!.map { it.extension }.sorted()
        assertEquals(listOf("pdf", "txt"), exports)
        val txt = repository.exportDirectory().listFiles()!!.single { it.extension == "txt" }.readText()
        assertEquals("点云切面土方估算", txt.lines().first())
        val clouds = repository.pointCloudDirectory().listFiles()!!.map { it.name }
        // The three files are the imported scan.ply copy, the processed PLY and the OBJ model.
        assertEquals(3, clouds.size)
        val obj = clouds.single { it.endsWith(".obj") }
        // The model has one vertex per point of the 12-point cropped cloud.
        assertEquals(12, File(repository.pointCloudDirectory(), obj).readLines().count { it.startsWith("v ") })
        val processed = clouds.single { it.startsWith("point_cloud_processed_") }
        assertEquals("element vertex 12", File(repository.pointCloudDirectory(), processed).readLines()[2])
        // The imported copy still matches the source byte for byte, so processing never wrote back
        // to it.
        assertEquals(ply(grid), File(repository.pointCloudDirectory(), "scan.ply").readText())
    }

    @Test
    fun viewerOpensSavedFileByName() {
        repository.importPointCloud("saved.ply", ply(listOf("0 0 0", "1 2 3", "2 4 6")).toByteArray())
        rule.setContent { PointCloudViewerDemo("saved.ply") }
        awaitShown("已载入 saved.ply · 3 点")
        // Only the z range reaches 6 for the points (0,0,0), (1,2,3) and (2,4,6). The x and y
        // ranges end at 2 and 4, so this text appears once.
        assertEquals(listOf(1, 1, 1), listOf(shown("100MB内点云文件，直接解析浏览"), shown("3"), shown("0.000 ~ 6.000")))
    }
}
