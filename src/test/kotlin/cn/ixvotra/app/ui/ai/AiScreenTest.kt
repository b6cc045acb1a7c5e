/*
 * Drives AiScreen under Robolectric, with a BackendStub started before and closed after each test.
 * Attachments go through a fake ActivityResultRegistry that answers every launch with the Uri held
 * in picked. Navigation callbacks append route strings to opened, so tests can assert where the
 * screen sent the user. Other tests call streamAiReply directly against the stub or a throwaway
 * loopback HTTP server. PNG images drawn with AWT feed the OCR path.
 */
package cn.ixvotra.app.ui.ai

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.ai.AiSseEvent
import cn.ixvotra.app.data.ai.AiSseParser
import cn.ixvotra.app.data.api.ApiClient
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.stubs.BackendStub
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AiScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: BackendStub
    /**
     * Collects, in call order, the routes or actions the screen asks to open.
     */
    private val opened = mutableListOf<String>()
    /**
     * Must be set before each attachment tap, because the fake registry reads it at launch time.
     */
    private var picked: Uri? = null

    @Before
    fun start() { backend = BackendStub.start() }

    @After
    fun stop() = backend.close()

    // The system picker answers with `picked`, through the screen's own launcher.
    private fun show(screen: @Composable () -> Unit) = rule.setContent {
        // onLaunch answers inside the launch call, so the result reaches the screen's callback
        // during the click, with no real picker activity.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
        // Providing the owner through the composition local makes any launcher the screen creates
        // from it use this registry.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }, content = screen)
    }

    // The call as navigation/IxvotraApp.kt writes it.
    private fun showTab(prompt: String = "") = show {
        val navigate = { route: String -> opened += route }
        AiScreen(
            initialMessage = prompt,
            onModuleClick = { moduleKey -> navigate("module/$moduleKey") },
            onProjectClick = { project, moduleKey ->
                navigate("module/$moduleKey?project=${Uri.encode(project)}")
            },
            onPointCloudViewerClick = { project -> navigate("module/point-cloud-viewer?project=${Uri.encode(project)}") }
        )
    }

    private fun send(text: String) {
        // onNode needs exactly one editable field on screen, and fails if there are none or
        // several.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    /**
     * Waits up to 60 s for text that shows up asynchronously, as after OCR or a network reply.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Writes the bytes into the cache directory and returns a file Uri the fake picker can hand
     * back.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    private fun png(name: String, vararg lines: String): Uri {
        // Headless mode lets AWT draw into a BufferedImage without a display.
        System.setProperty("java.awt.headless", "true")
        // The height gives 110 px per line plus an 80 px margin. Baselines start at 110 and step
        // down by 110, so with two lines the image is 300 px tall.
        val image = BufferedImage(900, 80 + 110 * lines.size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.font = Font("DejaVu Sans", Font.PLAIN, 64)
        lines.forEachIndexed { i, text -> g.drawString(text, 40, 110 + 110 * i) }
        g.dispose()
        return Uri.fromFile(File(context.cacheDir, name).also { ImageIO.write(image, "png", it) })
    }

    private fun login(): String {
        val auth = AuthService(context)
        // Registers, then logs in against the backend stub, and returns the issued token for the
        // direct streaming calls.
        auth.register("li", "pw", "小李", "")
        return auth.login("li", "pw").token
    }

    @Test
    fun initialMessageIsSentAndLocalToolsAnswer() {
        // The initial prompt is sent on first composition. Its help reply and pending action come
        // without any login.
        showTab(prompt = "闭合导线怎么用")
        rule.onNodeWithText("闭合导线怎么用").assertExists()
        rule.onNodeWithText("闭合导线 使用帮助").assertExists()
        rule.onNodeWithText("打开模块：闭合导线").assertExists()
        // Confirming the pending action runs onModuleClick, which records the module route.
        rule.onNodeWithText("确认").performClick()
        assertEquals(listOf("module/closed-traverse"), opened)
        send("云端怎么同步")
        rule.onNodeWithText("云操作").assertIsDisplayed()
        // A cloud-sync question gets a cloud-operation reply that has no pending action to
        // confirm.
        rule.onNodeWithText("待确认操作").assertDoesNotExist()
    }

    @Test
    fun otherMessagesStopAtTheLicenceCheck() {
        showTab()
        send("今天天气")
        // Without a token the reply stops at a login prompt. After login, a freshly registered
        // account is refused by the plan check.
        waitFor("请先在「我的」页面登录", substring = true)
        login()
        send("今天天气")
        waitFor("免费套餐不能使用AI 功能，请升级套餐")
    }

    @Test
    fun replyStreamsInBehindTheCheck() {
        val token = login()
        val messages = mutableStateListOf<AiChatMessage>()
        show { AiScreen(messages = messages) }
        val handler = Handler(Looper.getMainLooper())
        // streamAiReply is called directly and skips the screen's plan check, so the stub echoes
        // the prompt back.
        streamAiReply("水准测量闭合差", token, messages, handler)
        // A token the stub does not know turns the credentials error into the message text.
        streamAiReply("你好", "stale", messages, handler)
        // Error lines are shown; reading ends at [DONE], so the last content never arrives.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // A response length of 0 means chunked transfer. The body holds a content line, an
            // error line, [DONE], and one more content line after it.
            exchange.responseBody.use { it.write("data: {\"content\":\"部分\"}\n\ndata: {\"error\":\"额度已用完\"}\n\ndata: [DONE]\n\ndata: {\"content\":\"之后\"}\n\n".toByteArray()) }
        }
        server.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        streamAiReply("你好", token, messages, handler)
        server.stop(0)
        // Running the main looper delivers what the three calls posted through handler, so
        // messages holds their results in call order.
        shadowOf(Looper.getMainLooper()).idle()
        // Content and error text from one stream are joined with a newline into a single message.
        assertEquals(listOf("后端替身收到：水准测量闭合差", "AI 请求失败：Could not validate credentials", "部分\n额度已用完"), messages.map { it.text })
        rule.onNodeWithText("后端替身收到：水准测量闭合差").assertExists()
        rule.onNodeWithText("部分\n额度已用完").assertExists()
    }

    @Test
    fun escapedStreamTextIsDecoded() {
        assertEquals(AiSseEvent.Content("±0.5/km"), AiSseParser.parseLine("""data: {"content":"\u00b10.5\/km"}"""))
    }

    @Test
    fun attachedFilesOpenAndTheDialogCloses() {
        var closed = false
        val onOpenModule: (String) -> Unit = { opened += "module $it" }
        val onOpenProject: (String, String) -> Unit = { file, module -> opened += "project $file $module" }
        val onOpenPointCloud: (String) -> Unit = { opened += "cloud $it" }
        val onDismiss = { closed = true }
        // The call as ui/module/ModuleAiAssistantDialogContent.kt writes it.
        show {
            AiScreen(
                onOpenModule = onOpenModule,
                onOpenProject = onOpenProject,
                onOpenPointCloud = onOpenPointCloud,
                onClose = onDismiss,
                outerPadding = 28.dp,
            )
        }
        // A .ply file whose content is only a minimal header is still treated as a point cloud.
        picked = file("scan.ply", "ply\nend_header\n".toByteArray())
        rule.onNodeWithContentDescription("添加附件").performClick()
        rule.onNodeWithText("已识别为点云/模型文件", substring = true).assertExists()
        rule.onNodeWithText("打开点云：scan.ply").assertExists()
        rule.onNodeWithText("确认").performClick()
        // The content is just {}, so the project module can only come from the file name.
        picked = file("闭合导线.json", "{}".toByteArray())
        rule.onNodeWithContentDescription("添加附件").performClick()
        rule.onNodeWithText("已按文件名识别为 闭合导线 项目，确认后可尝试打开。").assertExists()
        rule.onNodeWithText("确认").performClick()
        // Both confirmations reach their callbacks in order. The project callback gets the file
        // name and the module key.
        assertEquals(listOf("cloud scan.ply", "project 闭合导线.json closed-traverse"), opened)
        rule.onNodeWithContentDescription("关闭").performClick()
        assertEquals(true, closed)
    }

    @Test
    fun attachedImageIsRecognizedRetargetedAndSaved() {
        showTab()
        // Two rows of point name and coordinates, drawn large enough for OCR.
        picked = png("table.png", "P1 100.5 200.25", "P2 110.5 210.25")
        rule.onNodeWithContentDescription("添加附件").performClick()
        rule.onNodeWithText("已选择图片，请等待 OCR 识别完成。").assertExists()
        // The Latin and Chinese readers may each give the rows, with different digits.
        waitFor("行到：方格网土方", substring = true)
        rule.onNodeWithText("识别结果：", substring = true).assertExists()
        // Choosing another module retargets the rows. Confirming opens a project named after the
        // image and that module.
        rule.onNodeWithText("面积计算").performClick()
        rule.onNodeWithText("行到：面积计算", substring = true).assertExists()
        rule.onNodeWithText("确认").performClick()
        assertEquals(listOf("module/area-calc?project=" + Uri.encode("table_面积计算.json")), opened)
        // An image with no lines gives the no-text message. Bytes that are not an image give the
        // recognition-failure message.
        picked = png("blank.png")
        rule.onNodeWithContentDescription("添加附件").performClick()
        waitFor("未能从图片中识别到有效文字，请尝试更换更清晰的图片。")
        picked = file("broken.png", "not an image".toByteArray())
        rule.onNodeWithContentDescription("添加附件").performClick()
        waitFor("图片识别失败：", substring = true)
    }
}
