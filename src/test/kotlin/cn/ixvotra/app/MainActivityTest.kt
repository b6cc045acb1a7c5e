/*
 * Drives MainActivity through Compose UI under Robolectric on a fixed 411×891 dp screen, checking
 * the bottom tabs and one module's calculate flow. Each test instance starts its own BackendStub,
 * and the @After method closes it. The helpers click by visible text and then wait for idle, and
 * the checks look for substring matches in the semantics tree.
 */
package cn.ixvotra.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val backend = BackendStub.start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = backend.close()

    /**
     * tap clicks the first node with this text and tab clicks the last, for labels that appear
     * more than once on screen.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick().also { rule.waitForIdle() }
    private fun tab(text: String) = rule.onAllNodesWithText(text).onLast().performClick().also { rule.waitForIdle() }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls every 20 ms for up to 15 s, because some text appears only after background work; on
     * timeout, check throws IllegalStateException naming the text.
     */
    private fun await(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (!shows(text)) {
            check(System.currentTimeMillis() < end) { "never showed $text" }
            Thread.sleep(20); rule.waitForIdle()
        }
    }

    @Test
    fun startsOnHomeAndEachTabOpens() {
        assertTrue(shows("曲线放样") && shows("常用模块"))
        tab("成果"); assertTrue(shows("按项目分组"))
        tab("AI"); assertTrue(shows("查文件、查数据、使用帮助"))
        tab("文件"); assertTrue(shows("搜索文件名"))
        tab("我的"); assertTrue(shows("账号登录"))
        tab("首页"); assertTrue(shows("常用模块"))
    }

    @Test
    fun moduleOpensAndCalculateStopsAtLoginThenAtTheLicenceCheck() {
        tap("闭合导线")
        assertTrue(shows("数据表") && shows("添加一行"))
        tap("计算")
        await("请先登录账号后再进行计算。")
        tap("知道了")
        // Registers and logs in through AuthService directly instead of the UI, so the second
        // calculate gets past the login prompt and stops at the plan check.
        AuthService(rule.activity).run { register("surveyor", "secret1", "测量员", "s@example.com"); login("surveyor", "secret1") }
        tap("计算")
        await("免费套餐")
        assertTrue(shows("无法计算"))
    }
}
