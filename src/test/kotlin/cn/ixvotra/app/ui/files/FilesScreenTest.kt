/*
 * Drives FilesScreen inside a ComponentActivity under Robolectric. Files are put in place through
 * ProjectRepository, and picker, view and share intents are answered through Robolectric's
 * activity shadow. Callbacks for modules, projects and the point-cloud viewer append to opened.
 * Tests cover the local list and search, import through the document picker with an overwrite
 * prompt, opening and sharing, rename, trash, restore and permanent delete, and a cloud tab backed
 * by a BackendStub started inside the last test.
 */
package cn.ixvotra.app.ui.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// A taller screen, so every row of the lists is composed. (Wider than the default 320dp, an
// AlertDialog holding a fillMaxWidth text field never settles its layout under Robolectric.)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class FilesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val opened = mutableListOf<String>()
    private val activity get() = rule.activity
    /**
     * A new repository is built on each read. It works on the activity's storage, so files saved
     * through it are the ones the screen lists.
     */
    private val repo get() = ProjectRepository(activity)

    // FileProvider caches its roots per authority, and every test gets a new files dir.
    @Before
    fun clearFileProviderCache() {
        // sCache is a private static field, so reflection passes null as the receiver and casts
        // the value to a map before clearing it.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private fun show() = rule.setContent {
        FilesScreen(
            onModuleClick = { opened += "module $it" },
            onProjectClick = { project, moduleKey -> opened += "$project>$moduleKey" },
            onPointCloudViewerClick = { opened += "viewer $it" },
        )
    }

    private fun node(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring)
    private fun tap(text: String) = node(text).performClick()
    /**
     * Matches only clickable nodes, so a dialog button is chosen over a title or message with the
     * same text.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun menu(index: Int, action: String) {
        // Opens the menu of the index-th row, found by the content description all rows share,
        // then taps the named item.
        rule.onAllNodesWithContentDescription("复核")[index].performClick()
        tap(action)
    }
    /**
     * Idles the main looper on each poll so posted results reach the composition. With present =
     * false it waits for the text to disappear.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }
    private fun pick(button: String, file: File) {
        tap(button)
        // The tap must have started an ACTION_OPEN_DOCUMENT request. The shadow then answers it
        // with RESULT_OK and the file's Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }
    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    @Test
    fun localListSearchEmptyStateAndRefresh() {
        show()
        node("暂无本地文件").assertExists()
        repo.saveIncomingFile("a.txt", "x".toByteArray(), false)
        repo.saveIncomingFile("scan.ply", "ply".toByteArray(), false)
        // Files saved after composition stay hidden until the refresh button reloads the list.
        node("a.txt").assertDoesNotExist()
        rule.onNodeWithContentDescription("刷新").performClick()
        node("本地 (2)").assertExists()
        node("a.txt").assertExists()
        // Search ignores case, so SCAN matches scan.ply, and the tab count shows only the matches.
        rule.onNode(hasSetTextAction()).performTextInput("SCAN")
        node("本地 (1)").assertExists()
        node("a.txt").assertDoesNotExist()
        node("scan.ply").assertExists()
        // A query with no match shows a different message from the one for an empty folder.
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        node("没有匹配的本地文件").assertExists()
    }

    @Test
    fun importFileAndProjectThroughThePickerWithOverwrite() {
        show()
        val csv = File(activity.cacheDir, "pts.csv").apply { writeText("P1,1,2") }
        pick("导入文件", csv)
        node("已导入 pts.csv").assertExists()
        node("pts.csv").assertExists()
        // Importing the same name again asks before replacing. Overwriting puts the new bytes
        // under exports/.
        csv.writeText("P2,3,4")
        pick("导入文件", csv)
        node("覆盖确认").assertExists()
        button("覆盖")
        node("已覆盖 pts.csv").assertExists()
        assertEquals("P2,3,4", File(activity.filesDir, "exports/pts.csv").readText())
        // The picked project file has no extension. Import saves it with .json added and lists it
        // by its sub-module title instead of its file name.
        pick("导入项目", File(activity.cacheDir, "道路").apply { writeText("""{"mainModule":"curve","subModule":"jd-full"}""") })
        node("已导入 道路.json").assertExists()
        node("交点法全线测设").assertExists()
        assertEquals(listOf("pts.csv", "道路.json"), repo.listLocalFiles().map { it.fileName }.sorted())
        // A document that cannot be opened is reported as a failed import.
        pick("导入文件", File(activity.cacheDir, "gone.csv"))
        node("导入失败", substring = true).assertExists()
    }

    @Test
    fun openProjectPointCloudPreviewOtherAppAndShare() {
        // lastModified sets the order. a.txt, the newest, is row 0 for the menu calls below.
        repo.saveIncomingFile("p.json", """{"mainModule":"curve","subModule":"jd-full"}""".toByteArray(), false).file.setLastModified(1_000_000)
        repo.saveIncomingFile("scan.ply", "ply".toByteArray(), false).file.setLastModified(2_000_000)
        repo.saveIncomingFile("a.txt", "第一行".toByteArray(), false).file.setLastModified(3_000_000)
        show()
        // The project row opens through onProjectClick with its sub-module key. The .ply file
        // opens through the viewer callback.
        tap("交点法全线测设")
        tap("scan.ply")
        assertEquals(listOf("p.json>jd-full", "viewer scan.ply"), opened)
        // A text file opens an in-app preview dialog showing its content.
        tap("a.txt")
        node("第一行").assertExists()
        button("关闭")
        node("第一行").assertDoesNotExist()

        menu(0, "用其他应用打开")
        // The view intent carries text/plain and a content Uri that the resolver can read back.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", view.action to view.type)
        assertEquals("第一行", read(view.data!!))
        menu(0, "分享")
        // The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser does.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("第一行", read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    @Test
    fun renameDeleteToTrashRestoreAndDeletePermanently() {
        repo.saveIncomingFile("a.txt", "x".toByteArray(), false)
        show()
        menu(0, "重命名")
        // The rename field starts out holding the current name.
        rule.onNode(hasSetTextAction() and hasText("a.txt")).performTextReplacement("b.txt")
        button("重命名")
        node("已重命名为 b.txt").assertExists()
        menu(0, "删除")
        button("删除")
        // Delete moves the file to the trash. The trash section appears while the local list shows
        // its empty state.
        node("已移入回收站 b.txt").assertExists()
        node("暂无本地文件").assertExists()
        node("回收站").assertExists()
        // Tapping a trashed file restores it, and the trash section goes away once it is empty.
        tap("b.txt")
        node("已还原 b.txt").assertExists()
        node("回收站").assertDoesNotExist()
        menu(0, "删除")
        button("删除")
        // The local list is empty at this point, so row 0 is the trashed file, whose menu offers
        // permanent delete.
        menu(0, "彻底删除")
        button("删除")
        node("已彻底删除 b.txt").assertExists()
        node("回收站").assertDoesNotExist()
        assertEquals(0, repo.listTrashFiles().size + repo.listLocalFiles().size)
    }

    @Test
    fun cloudLoginHintListUploadDownloadRenameDelete(): Unit = BackendStub.start().use {
        repo.saveIncomingFile("a.txt", "本地".toByteArray(), false)
        show()
        tap("云端 (0)")
        // The cloud tab shows a login hint until a token exists.
        node("请先在「我的」页面登录").assertExists()

        val auth = AuthService(activity)
        auth.register("li", "pw", "", "")
        auth.login("li", "pw")
        CloudFileService().uploadFile("c.csv", "1,2".toByteArray(), auth.currentToken()!!)
        // Tapping the tab again reloads the list, which now has the file uploaded through the
        // service.
        tap("云端 (0)")
        waitFor("c.csv")
        tap("本地 (1)")
        // The local file is marked as not synced until it is uploaded.
        node("未同步", substring = true).assertExists()
        menu(0, "上传到云端")
        waitFor("已同步")
        waitFor("云端文件 2 个")
        // A second upload of the same file reports that it is already synced.
        menu(0, "上传到云端")
        node("a.txt 已同步").assertExists()

        tap("云端 (2)")
        waitFor("云端文件 2 个")
        // A download saves to exports/. Tapping again finds the local copy and asks before
        // overwriting.
        tap("c.csv")
        waitFor("已下载 c.csv")
        assertEquals("1,2", File(activity.filesDir, "exports/c.csv").readText())
        tap("c.csv")
        button("覆盖")
        waitFor("已覆盖 c.csv")

        // Cloud rename and delete go through the same row menu as local files.
        menu(0, "重命名")
        rule.onNode(hasSetTextAction() and hasText("c.csv")).performTextReplacement("d.csv")
        button("重命名")
        waitFor("d.csv")
        menu(0, "删除云端")
        button("删除")
        waitFor("d.csv", present = false)
        // Deleting in the cloud leaves the local a.txt in place.
        node("a.txt").assertExists()
    }
}
