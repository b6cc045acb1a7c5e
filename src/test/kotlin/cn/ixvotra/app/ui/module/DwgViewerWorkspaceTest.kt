/*
 * Checks that DwgViewerWorkspace parses an ASCII DXF into its entity list and rejects a binary DWG
 * with a message. Both files are written to the cache directory, and the picker registry supplied
 * through LocalActivityResultRegistryOwner must answer the first "系统文件" pick with the DXF and the
 * second with the DWG. Counts of exactly matching text nodes are then compared after each pick.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class DwgViewerWorkspaceTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun dxfShowsItsEntitiesAndDwgGetsAMessage() {
        val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val dxf = File(dir, "plan.dxf").apply {
            // DXF group-code/value pairs: code 0 starts an entity, 10/20 and 11/21 are
            // coordinates, 40 the circle radius and 1 the text string, giving three entities.
            writeText(listOf("0", "SECTION", "2", "ENTITIES", "0", "LINE", "10", "0", "20", "0", "11", "10", "21", "10", "0", "CIRCLE", "10", "5", "20", "5", "40", "2", "0", "TEXT", "10", "1", "20", "1", "1", "A", "0", "ENDSEC", "0", "EOF").joinToString("\n"))
        }
        val dwg = File(dir, "plan.dwg").apply { writeBytes("AC1032".toByteArray() + ByteArray(32)) }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerAnswering(dxf, dwg)) { DwgViewerWorkspace() } }
        fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

        rule.onNodeWithText("系统文件").performClick()
        rule.waitForIdle()
        // onAllNodesWithText matches whole text by default, so the status line containing "实体"
        // does not add to the three "实体" nodes.
        assertEquals(listOf(1, 3, 1, 1, 1, 1), listOf("已解析 plan.dxf · 3 个实体", "实体", "LINE", "CIRCLE", "TEXT", "实体总数：3").map(::shown))

        rule.onNodeWithText("系统文件").performClick()
        rule.waitForIdle()
        // After the DWG pick the refusal message appears and no "实体" node remains, so the previous
        // DXF result is cleared.
        assertEquals(listOf(1, 0), listOf("plan.dwg 是 DWG 二进制图纸，暂不能直接读取，请另存为 ASCII DXF 后打开", "实体").map(::shown))
    }
}
