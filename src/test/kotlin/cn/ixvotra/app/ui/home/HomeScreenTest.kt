/*
 * Compose UI tests for HomeScreen under Robolectric, in a narrow, tall window. Each navigation
 * callback appends a "kind:argument" string to calls, so a test proves both which targets opened
 * and in what order by comparing the whole list. Tests that need saved projects or recent modules
 * write them through ProjectRepository or RecentModuleStore on the application context before
 * show() composes the screen.
 */
package cn.ixvotra.app.ui.home

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.model.RecentModuleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shared by all three callbacks in order of invocation; assertions compare the full list, so a
     * missing or duplicate click fails the test.
     */
    private val calls = mutableListOf<String>()

    /**
     * Can be called only once per test, and only after any seeding, because the screen reads saved
     * projects and recent modules when composed.
     */
    private fun show() = rule.setContent {
        HomeScreen(
            onModuleClick = { calls += "module:$it" },
            onProjectClick = { file, module -> calls += "project:$file,$module" },
            onGroupClick = { calls += "group:$it" },
        )
    }

    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * The search field also holds the typed query, so excluding set-text nodes keeps onNode to the
     * single clickable result and avoids a multiple-match failure.
     */
    private fun row(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasSetTextAction())
    /**
     * The expected callback "project:桩号A.json,ramp" shows the saved file gains a .json suffix and
     * that the last argument comes back as the module.
     */
    private fun saveProject() = ProjectRepository(context).saveStandardProject("桩号A", "curve", "ramp")

    @Test
    fun searchFindsModulesAndFilesAndOpensThem() {
        saveProject()
        show()
        search("高斯反算") // module name
        row("高斯反算").performClick()
        search("BJ54") // description of 坐标转换
        row("坐标转换").performClick()
        search("桩号") // file name
        row("桩号A.json").performClick()
        // The same file matched by category instead of name, hence the second identical project
        // entry in the expected list.
        search("项目") // file category
        row("桩号A.json").performClick()
        assertEquals(
            listOf("module:gauss-reverse", "module:coord-transform", "project:桩号A.json,ramp", "project:桩号A.json,ramp"),
            calls,
        )
    }

    @Test
    fun emptySearchShowsEmptyState() {
        show()
        search("无此内容")
        rule.onNodeWithText("未找到相关内容").assertExists()
    }

    @Test
    fun categoryCardOpensGroup() {
        show()
        rule.onNodeWithText("测量平差").performClick()
        assertEquals(listOf("group:adjust"), calls)
    }

    @Test
    fun frequentGridPutsRecentModulesFirstAndOpensOne() {
        // Recorded oldest to newest; the grid is expected to show them newest first: ramp, then
        // area-calc, then coord-forward.
        listOf("coord-forward", "area-calc", "ramp").forEach { RecentModuleStore.record(context, it) }
        show()
        fun bounds(n: SemanticsNodeInteraction) = n.getUnclippedBoundsInRoot()
        val first = bounds(row("立交匝道平曲线"))
        val second = bounds(row("面积计算"))
        val third = bounds(row("坐标正算"))
        val firstDefault = bounds(row("点云浏览")) // point-cloud-process is the 4th card, point-cloud-viewer the 5th
        // The three recent cards share one row left to right, and the first default card starts on
        // a lower row.
        assertTrue(first.left < second.left && second.left < third.left && third.top < firstDefault.top)
        row("高斯反算").assertDoesNotExist() // the 10th key falls past the 9 cards
        row("坐标正算").performClick()
        assertEquals(listOf("module:coord-forward"), calls)
    }

    @Test
    fun recentFilesTabOpensSavedProject() {
        saveProject()
        show()
        // Finds the tab by its enum label, so renaming the label keeps the test working.
        rule.onNodeWithText(HomeRecentTab.RecentFiles.label).performClick()
        row("桩号A.json").performClick()
        assertEquals(listOf("project:桩号A.json,ramp"), calls)
    }
}
