/*
 * Robolectric Compose tests cover ModulesScreen as a results list and as a group page. files()
 * seeds a project, two exports and a point cloud in app storage. open() composes the screen with
 * callbacks that append to opened, so navigation is checked by reading that list. The tests cover
 * grouping, expand and collapse, view switching and search, which screen a tapped file opens, and
 * the per-file menu. That menu's checks run preview, share, upload through BackendStub and move to
 * trash.
 */
package cn.ixvotra.app.ui.modules

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ModulesScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Records the callbacks in call order: a module key alone, "project→key" for an opened
     * project, or "back".
     */
    private val opened = mutableListOf<String>()

    // 曲线放样: 直线放样.json (project) and 直线放样成果.pdf; 点云处理: scan.ply; 其它: notes.txt
    private fun files() {
        // Creates 直线放样.json. When tapped, the test expects it to open under module key
        // line-layout.
        ProjectRepository(context).saveStandardProject("直线放样", "curve", "line-layout")
        File(context.filesDir, "exports/直线放样成果.pdf").writeText("%PDF-1.4")
        File(context.filesDir, "exports/notes.txt").writeText("第一行成果")
        // A minimal one-vertex ASCII PLY, grouped under 点云处理.
        File(context.filesDir, "pointcloud/scan.ply").writeText("ply\nformat ascii 1.0\nelement vertex 1\nproperty float x\nproperty float y\nproperty float z\nend_header\n1 2 3\n")
    }

    /**
     * A null groupKey shows the results list; a key such as "curve" shows that group's sub-module
     * page.
     */
    private fun open(groupKey: String? = null) = rule.setContent {
        ModulesScreen(groupKey, { opened += it }, { project, key -> opened += "$project→$key" }, { opened += "back" })
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * The "更多" button must be unique on screen, or onNodeWithContentDescription fails.
     */
    private fun menu(action: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        tap(action)
    }
    /**
     * Text matching is exact, so finding "scan" and "notes" shows that rows display names without
     * their extension.
     */
    private fun shown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    private fun hidden(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    private fun await(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listsGroupedResultsWithSearchSwitchAndExpansion() {
        files()
        open()
        // "全部成果文件" starts with every group collapsed
        shown("曲线放样", "点云处理", "其它", "展开全部")
        hidden("直线放样", "直线放样成果", "scan", "notes")
        // A group header toggles: the first tap expands it and the second collapses it.
        tap("曲线放样")
        shown("直线放样", "直线放样成果")
        hidden("scan")
        tap("曲线放样")
        hidden("直线放样成果")
        tap("展开全部")
        shown("直线放样", "直线放样成果", "scan", "notes", "折叠全部")
        tap("折叠全部")
        hidden("直线放样", "scan", "notes")
        tap("按项目分组")
        shown("直线放样成果", "scan", "notes")
        // Coming back to the full list finds the groups collapsed again.
        tap("全部成果文件")
        hidden("scan")
        // The only editable node is the search field. "ply" leaves just the group holding
        // scan.ply.
        rule.onNode(hasSetTextAction()).performTextReplacement("ply")
        shown("点云处理")
        hidden("曲线放样", "其它")
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        shown("没有找到匹配的成果文件")
    }

    @Test
    fun tappingAProjectOpensItsModuleAndAPointCloudTheViewer() {
        files()
        open()
        tap("展开全部")
        tap("直线放样")
        tap("scan")
        tap("直线放样成果")
        // Tapping the PDF adds nothing. Only the project, with its module key, and the PLY, with
        // the viewer key, reach the callback.
        assertEquals(listOf("直线放样.json→line-layout", "scan.ply→point-cloud-viewer"), opened)
    }

    @Test
    fun previewShareUploadAndDeleteAResult() {
        files()
        // start() points ApiClient at the stub; use closes the stub when the block ends, even on
        // failure.
        BackendStub.start().use {
            open()
            // Only 其它 is expanded, so notes.txt is the single row whose menu opens.
            tap("其它")
            menu("预览")
            shown("提示", "第一行成果")
            tap("确定")

            menu("分享")
            shown("正在分享 notes.txt")
            // Sharing starts a chooser, which Robolectric records; the actual ACTION_SEND intent
            // is wrapped in its EXTRA_INTENT.
            val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to "content://cn.ixvotra.app.fileprovider/exports/notes.txt",
                send.action to (@Suppress("DEPRECATION") send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)).toString())

            menu("上传到云端")
            shown("请先在“我的”页面登录")
            tap("确定")
            // The account is made through AuthService rather than the UI. The second upload
            // succeeds, so the screen reads the login state at the time of the action.
            val auth = AuthService(context)
            auth.register("zhang", "pw1", "小张", "z@example.com")
            auth.login("zhang", "pw1")
            menu("上传到云端")
            await("已上传 notes.txt")
            tap("确定")
            val cloud = CloudFileService().listFiles(auth.currentToken()!!).files.single()
            // 15 is the UTF-8 size of "第一行成果": five CJK characters at 3 bytes each.
            assertEquals("notes.txt 成果 15", "${cloud.filename} ${cloud.folder} ${cloud.fileSize}")

            menu("删除")
            shown("确认将 notes.txt 移入回收站？")
            tap("取消")
            shown("notes")
            menu("删除")
            tap("删除")
            shown("已移入回收站 notes.txt")
            // The 其它 group held only notes.txt, so the group disappears with it.
            hidden("notes", "其它")
            assertEquals(listOf("notes.txt"), ProjectRepository(context).listTrashFiles().map { it.originalFileName })
            assertNull(ProjectRepository(context).listLocalFiles().firstOrNull { it.fileName == "notes.txt" })
        }
    }

    @Test
    fun groupPageListsItsSubModulesOpensOneAndGoesBack() {
        open("curve")
        shown("曲线放样", "直线放样", "交点法全线测设")
        hidden("坐标正算")
        tap("圆曲线放样")
        rule.onNodeWithContentDescription("返回").performClick()
        // Tapping a sub-module reports its key through the first callback, and the back arrow
        // reports "back".
        assertEquals(listOf("circle-layout", "back"), opened)
    }
}
