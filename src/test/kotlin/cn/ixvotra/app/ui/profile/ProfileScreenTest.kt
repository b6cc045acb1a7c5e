/*
 * Robolectric Compose tests run ProfileScreen against a fresh BackendStub started before and
 * closed after each test. signIn registers and logs in through AuthService, so the screen opens
 * with a stored token. The tests cover the wait while that token is verified, registration and
 * login with a wrong and then the right password, and logout. They also cover plan and profile
 * rows, editing, password change, refresh and an expired session, and the plan centre, whose
 * orders stay unpaid.
 */
package cn.ixvotra.app.ui.profile

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.auth.ProfileLocalStore
import cn.ixvotra.app.data.auth.SecureTokenStore
import cn.ixvotra.app.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.Socket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: BackendStub

    @Before
    fun start() {
        // start() also sets ApiClient's base-URL property to this stub's free port.
        backend = BackendStub.start()
    }

    @After
    fun stop() = backend.close()

    /**
     * Logging in stores the token that currentToken later returns.
     */
    private fun signIn() = AuthService(context).run {
        register("zhang", "pw1", "小张", "z@example.com")
        login("zhang", "pw1")
    }

    private fun open() {
        rule.setContent { ProfileScreen() }
    }

    private fun await(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolling first reaches rows below the fold; performScrollTo fails if the node has no
     * scrollable parent.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun see(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /**
     * Picks out the password field among the text fields by its Password semantics.
     */
    private val passwordField = hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)

    @Test
    fun storedTokenIsVerifiedBeforeTheAccountShows() {
        signIn()
        // The stub answers one request at a time: a request whose body is still missing holds the
        // next one, so the verifying state stays on screen until the body is sent.
        val gate = Socket(InetAddress.getLoopbackAddress(), URI(backend.baseUrl).port)
        // The headers promise 2 body bytes that are not sent yet, so the stub stays blocked
        // reading this request.
        gate.getOutputStream().run { write("POST /api/auth/register HTTP/1.1\r\nContent-Length: 2\r\n\r\n".toByteArray()); flush() }
        // Gives the stub time to accept the gate connection before the screen sends its own
        // verification request.
        Thread.sleep(200)
        open()
        see("正在确认当前登录是否仍然有效")
        rule.onAllNodesWithText("账号：zhang").assertCountEquals(0)
        // The "{}" completes the body. The stub then answers it with an error, because the body
        // lacks "username".
        gate.getOutputStream().run { write("{}".toByteArray()); flush() }
        // Waits for the first byte of that reply, so the stub has moved on before the screen's
        // request is expected to finish.
        gate.getInputStream().read()
        gate.close()
        await("账号：zhang")
        see("小张", "免费版")
    }

    @Test
    fun registerLoginWithWrongPasswordLoginAndLogout() {
        open()
        see("账号登录")
        tap("注册账号")
        listOf("用户名" to "li", "密码" to "pw2", "昵称" to "小李", "邮箱" to "l@example.com")
            .forEach { (field, value) -> rule.onNodeWithText(field).performTextInput(value) }
        tap("注册")
        await("注册成功")
        tap("登录")
        rule.onNode(passwordField).performTextReplacement("bad")
        tap("登录")
        // The stub's 401 detail appears after the screen's own prefix.
        await("登录失败：用户名或密码错误")
        see("账号登录")
        rule.onNode(passwordField).performTextReplacement("pw2")
        tap("登录")
        await("账号：li")
        see("小李", "l@example.com")
        tap("退出登录")
        await("账号登录")
        see("已退出登录")
    }

    @Test
    fun accountPlanEditPasswordRefreshAndExpiredSession() {
        signIn()
        open()
        await("账号：zhang")
        // PlanSection and AccountActionsSection emit these rows through the Composer helpers
        see("免费版", "到期时间：—", "今日计算", "0/50", "查看/升级套餐", "修改个人信息", "修改密码", "刷新信息")

        tap("修改个人信息")
        rule.onNode(hasSetTextAction() and hasText("小张")).performTextReplacement("小王")
        rule.onNodeWithText("保存").performClick()
        await("个人信息已更新")
        see("小王")
        // The edited nickname is also kept in the local profile draft.
        assertEquals("小王", ProfileLocalStore(context).loadDraft().nickname)

        tap("修改密码")
        rule.onNodeWithText("原密码").performTextInput("pw1")
        rule.onNodeWithText("新密码").performTextInput("pw9")
        rule.onNodeWithText("确认修改").performClick()
        await("密码修改成功")

        tap("刷新信息")
        await("刷新信息完成")

        // the server no longer knows the stored token
        SecureTokenStore(context).saveToken("stale")
        tap("刷新信息")
        await("账号登录")
        see("刷新信息失败：Could not validate credentials")
        assertEquals(null, AuthService(context).currentToken())
        // Logging in with pw9 confirms the password change reached the stub.
        AuthService(context).login("zhang", "pw9")
    }

    @Test
    fun planCentreOrdersStayUnpaid() {
        signIn()
        open()
        await("账号：zhang")
        tap("查看/升级套餐")
        await("套餐中心")
        see("月租套餐", "全量永久授权", "微信支付", "支付宝")
        tap("创建订单")
        // The stub numbers users and orders from one counter. zhang took 1, so the first order is
        // ORDER2 and the next ORDER3.
        await("订单号：ORDER2")
        see("金额：¥0.00")
        rule.onNodeWithContentDescription("微信支付收款码").assertExists()
        tap("全量永久授权")
        tap("支付宝")
        tap("创建订单")
        await("订单号：ORDER3")
        rule.onNodeWithContentDescription("支付宝收款码").assertExists()
        tap("我已完成支付")
        await("已提交支付确认，请等待管理员审核")
        tap("查询支付状态")
        // The claim is only recorded, so the status still reads pending and the plan stays free.
        await("订单 ORDER3 尚未支付（pending）")
        see("免费版", "未付费")
    }
}
