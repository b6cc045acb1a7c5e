/*
 * Runs AuthService against a BackendStub that is started fresh for each test under Robolectric.
 * Setup registers the user "zhang" before every test, and teardown closes the stub. The tests
 * cover login with token caching, profile and usage fetches, a wrong password, and a stale token
 * that forces logout. They also cover licence refusals passed through from the server, refusing
 * offline work from the cached plan when the server is down, and a payment order that stays
 * pending.
 */
package cn.ixvotra.app.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.api.ApiException
import cn.ixvotra.app.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: BackendStub
    private lateinit var auth: AuthService

    @Before
    fun start() {
        backend = BackendStub.start()
        auth = AuthService(context)
        // Setup fails, and so does every test, unless registration returns exactly this message.
        assertEquals("注册成功", auth.register("zhang", "pw1", "小张", "z@example.com"))
    }

    @After
    fun stop() = backend.close()

    /**
     * Returns the message of whatever the block throws, or null when it returns normally, so
     * asserting a message also asserts that something was thrown.
     */
    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun loginFetchMeAndCachedUser() {
        val login = auth.login("zhang", "pw1")
        assertEquals(login.token, auth.currentToken())
        val me = auth.fetchMe()
        // A freshly registered account is on the "free" plan with an empty expiry string.
        assertEquals(listOf("zhang", "小张", "z@example.com", "free", ""), listOf(me.username, me.nickname, me.email, me.userType, me.subExpireAt))
        // After fetchMe, the cached user equals the fetched one.
        assertEquals(me, auth.cachedUserInfo())
        assertEquals("50", auth.fetchUsage().calcLimit)
        assertEquals("小李", auth.updateProfile("小李", "z@example.com", "").nickname)
    }

    @Test
    fun wrongPasswordAndExpiredToken() {
        // Only an ApiException passes the cast, and the status code and message are compared as
        // one pair.
        val error = runCatching { auth.login("zhang", "nope") }.exceptionOrNull() as ApiException
        assertEquals(401 to "用户名或密码错误", error.statusCode to error.message)
        // A failed login stores no token.
        assertNull(auth.currentToken())
        // a token the server no longer knows: 401, so the session is logged out
        SecureTokenStore(context).saveToken("stale")
        assertEquals("登录状态已失效，请重新登录后再计算。", message { auth.authorizeCalculation() })
        assertNull(auth.currentToken())
    }

    @Test
    fun licenceCheckRefusesWithTheServerMessage() {
        auth.login("zhang", "pw1")
        assertEquals("免费套餐不能使用计算功能，请升级套餐", message { auth.authorizeCalculation() })
        assertEquals("免费套餐不能使用AI 功能，请升级套餐", message { auth.authorizeAiUsage() })
        // A refusal message from the server keeps the session, unlike the 401 case above.
        assertNotNull(auth.currentToken())
    }

    @Test
    fun serverDownRefusesOfflineCalculationOnTheFreePlan() {
        auth.login("zhang", "pw1")
        backend.close()
        // With the server gone, the only source of plan data is the snapshot cached at login, and
        // here it says unpaid.
        assertFalse(auth.cachedEntitlementSnapshot()!!.isPaid)
        assertEquals("当前套餐不支持离线计算，请联网校验套餐后再试。", message { auth.authorizeCalculation() })
    }

    @Test
    fun paymentOrderStaysUnpaid() {
        auth.login("zhang", "pw1")
        val order = auth.createPaymentOrder("monthly", "wechat")
        assertEquals("monthly", order.planType)
        assertEquals("已提交支付确认，请等待管理员审核", auth.claimPayment(order.orderNo, "wechat"))
        val status = auth.fetchPaymentStatus(order.orderNo)
        // Claiming a payment only submits it, so the status stays pending with an empty paidAt.
        assertEquals(listOf(order.orderNo, "pending", ""), listOf(status.orderNo, status.status, status.paidAt))
    }
}
