/*
 * Manages the account session against the backend: requests go through ApiClient, the returned
 * token is kept in SecureTokenStore, and profile, usage and a flattened entitlement snapshot are
 * cached in one private SharedPreferences file. Token-using calls read it through currentToken and
 * fail with an error when none is stored. fetchMe and fetchUsage each cache their raw response and
 * rebuild the entitlement snapshot from the newest user and usage data available. The authorize
 * methods refresh the user first, then ask the server to consume one unit of usage, and turn
 * failures into a logout, offline use or a rethrow.
 */
package cn.ixvotra.app.data.auth

import android.content.Context
import android.content.SharedPreferences
import cn.ixvotra.app.data.api.ApiClient
import cn.ixvotra.app.data.api.ApiException
import java.io.IOException

class AuthService(
    context: Context,
    private val apiClient: ApiClient = ApiClient()
) {
    private val tokenStore = SecureTokenStore(context)
    private val prefs: SharedPreferences = context.getSharedPreferences("ixvotra_auth_profile", Context.MODE_PRIVATE)

    /**
     * Any exception while loading the token is swallowed and reported as null, so a broken store
     * looks the same as being logged out.
     */
    fun currentToken(): String? = runCatching { tokenStore.loadToken() }.getOrNull()

    /**
     * True for any non-blank stored token; no server check happens here, so an expired token still
     * reads as logged in until a call fails.
     */
    val isLoggedIn: Boolean get() = !currentToken().isNullOrBlank()

    /**
     * Parses the raw body last stored by login or fetchMe; null when nothing is cached.
     */
    fun cachedUserInfo(): UserInfo? = prefs.getString("user_info_json", null)?.let(AuthJsonParser::parseUserInfo)

    /**
     * Parses the raw body last stored by fetchUsage; null until that call has succeeded once.
     */
    fun cachedUsage(): UserUsage? = prefs.getString("usage_json", null)?.let(AuthJsonParser::parseUserUsage)

    fun cachedEntitlementSnapshot(): EntitlementSnapshot? {
        // Returns null when no non-blank plan code was ever stored; the other fields fall back to
        // empty strings, false and 0 when their keys are missing.
        val planCode = prefs.getString(KEY_ENTITLEMENT_PLAN_CODE, null)?.takeIf { it.isNotBlank() } ?: return null
        return EntitlementSnapshot(
            userId = prefs.getString(KEY_ENTITLEMENT_USER_ID, "").orEmpty(),
            username = prefs.getString(KEY_ENTITLEMENT_USERNAME, "").orEmpty(),
            planCode = normalizedPlanCode(planCode),
            isPaid = prefs.getBoolean(KEY_ENTITLEMENT_IS_PAID, false),
            isPermanent = prefs.getBoolean(KEY_ENTITLEMENT_IS_PERMANENT, false),
            expiresAt = prefs.getString(KEY_ENTITLEMENT_EXPIRES_AT, "").orEmpty(),
            lastSyncedAtMillis = prefs.getLong(KEY_ENTITLEMENT_LAST_SYNCED_AT, 0L),
            source = prefs.getString(KEY_ENTITLEMENT_SOURCE, "").orEmpty()
        )
    }

    /**
     * A fetchMe failure propagates while a usage failure is ignored; running fetchUsage second
     * lets the snapshot be rebuilt from the fresh user info plus the usage plan type.
     */
    fun verifyCurrentSession(): UserInfo {
        val user = fetchMe()
        runCatching { fetchUsage() }
        return user
    }

    fun login(username: String, password: String): LoginResult {
        val body = """
            {"username":${AuthJsonParser.quote(username)},"password":${AuthJsonParser.quote(password)},"client_type":"app"}
        """.trimIndent()
        val response = apiClient.postJson("/api/auth/login", body)
        val result = AuthJsonParser.parseLogin(response)
        // The token is stored before the profile cache, and the entitlement is cached with no
        // usage, so its plan comes from the user info alone until fetchUsage runs.
        tokenStore.saveToken(result.token)
        prefs.edit().putString("user_info_json", AuthJsonParser.userInfoJson(response)).apply()
        cacheEntitlement(user = result.userInfo, usage = null, source = "login")
        return result
    }

    fun register(
        username: String,
        password: String,
        nickname: String,
        email: String,
        phone: String = ""
    ): String {
        val body = """
            {"username":${AuthJsonParser.quote(username)},"password":${AuthJsonParser.quote(password)},"nickname":${AuthJsonParser.quote(nickname)},"email":${AuthJsonParser.quote(email)},"phone":${AuthJsonParser.quote(phone)},"register_source":"android_app","client_type":"android_app","source_client":"APP","device_id":""}
        """.trimIndent()
        val response = apiClient.postJson("/api/auth/register", body)
        // No token is stored here, so the caller still has to log in; a blank server message
        // becomes a default success text.
        return AuthJsonParser.message(response).ifBlank { "注册成功" }
    }

    fun updateProfile(nickname: String, email: String, phone: String): UserInfo {
        val token = currentToken() ?: error("请先登录")
        val body = """
            {"nickname":${AuthJsonParser.quote(nickname)},"email":${AuthJsonParser.quote(email)},"phone":${AuthJsonParser.quote(phone)}}
        """.trimIndent()
        apiClient.putJson("/api/users/me", body, token)
        // The PUT response is not parsed; the profile is read back with fetchMe so the caches and
        // entitlement reflect what the server holds.
        return fetchMe()
    }

    fun changePassword(oldPassword: String, newPassword: String): String {
        val token = currentToken() ?: error("请先登录")
        val body = """
            {"old_password":${AuthJsonParser.quote(oldPassword)},"new_password":${AuthJsonParser.quote(newPassword)}}
        """.trimIndent()
        return AuthJsonParser.message(apiClient.postJson("/api/auth/change-password", body, token)).ifBlank { "密码修改成功" }
    }

    fun fetchMe(): UserInfo {
        val token = currentToken() ?: error("请先登录")
        val response = apiClient.get("/api/users/me", token)
        val userInfo = AuthJsonParser.parseUserInfo(response)
        // The raw body is cached only after it parsed, so a malformed response leaves the previous
        // cache in place.
        prefs.edit().putString("user_info_json", response).apply()
        // Pairs the new user with the previously cached usage, whose non-blank plan type and
        // expiry still win over the user's own.
        cacheEntitlement(userInfo, cachedUsage(), source = "user")
        return userInfo
    }

    fun fetchUsage(): UserUsage {
        val token = currentToken() ?: error("请先登录")
        val response = apiClient.get("/api/users/me/usage", token)
        val usage = AuthJsonParser.parseUserUsage(response)
        prefs.edit().putString("usage_json", response).apply()
        // Needs cached user info; if no profile was cached yet, cacheEntitlement returns without
        // storing anything.
        cacheEntitlement(cachedUserInfo(), usage, source = "usage")
        return usage
    }

    /**
     * The online path refreshes the user, then consumes one calc unit. An expired session logs
     * out, failures that look like network problems fall back to the cached snapshot, and anything
     * else, including a refused consume, is rethrown.
     */
    fun authorizeCalculation(): CalculationAuthorization {
        val token = currentToken() ?: error("请先登录账号后再进行计算。")
        return runCatching {
            fetchMe()
            consumeUsage(token, resource = "calc")
            CalculationAuthorization.Online
        }.getOrElse { error ->
            when {
                isAuthExpired(error) -> {
                    // Logging out also drops the entitlement snapshot, so offline calculation is
                    // refused afterwards too.
                    logout()
                    error("登录状态已失效，请重新登录后再计算。")
                }
                isNetworkFailure(error) -> {
                    // Offline calculation is allowed only by a cached entitlement
                    val snapshot = cachedEntitlementSnapshot()
                    // With no cached snapshot the comparison with true fails and the calculation
                    // is refused.
                    if (snapshot?.allowsOfflineCalculation() == true) {
                        CalculationAuthorization.OfflineEntitlement
                    } else {
                        error("当前套餐不支持离线计算，请联网校验套餐后再试。")
                    }
                }
                else -> throw error
            }
        }
    }

    /**
     * There is no offline fallback here: only an expired session becomes a logout, while network
     * and quota errors are rethrown unchanged.
     */
    fun authorizeAiUsage() {
        val token = currentToken() ?: error(
            "请先在「我的」页面登录 IXVOTRA 账号后再使用 AI 助手。" +
                "AI 对话需要登录账号并保持网络可用。"
        )
        runCatching {
            fetchMe()
            consumeUsage(token, resource = "ai")
        }.getOrElse { error ->
            if (isAuthExpired(error)) {
                logout()
                error("登录状态已失效，请重新登录后再使用 AI 助手。")
            } else {
                throw error
            }
        }
    }

    fun createPaymentOrder(planType: String, payMethod: String): PaymentOrder {
        val token = currentToken() ?: error("请先登录")
        val body = """
            {"plan_type":${AuthJsonParser.quote(planType)},"pay_method":${AuthJsonParser.quote(payMethod)}}
        """.trimIndent()
        val response = apiClient.postJson("/api/payment/create", body, token)
        return AuthJsonParser.parsePaymentOrder(response)
    }

    fun claimPayment(orderNo: String, payMethod: String): String {
        val token = currentToken() ?: error("请先登录")
        val body = """
            {"order_no":${AuthJsonParser.quote(orderNo)},"pay_method":${AuthJsonParser.quote(payMethod)}}
        """.trimIndent()
        return AuthJsonParser.message(apiClient.postJson("/api/payment/claim", body, token))
            .ifBlank { "已提交支付确认，请等待管理员审核" }
    }

    fun fetchPaymentStatus(orderNo: String): PaymentOrderStatus {
        val response = apiClient.get("/api/payment/status/$orderNo")
        return AuthJsonParser.parsePaymentOrderStatus(response)
    }

    fun logout() {
        // Token and every cached key are cleared, including the entitlement_* values in the same
        // preferences file.
        tokenStore.clear()
        prefs.edit().clear().apply()
    }

    /**
     * Lets callers hand over any caught error; returns true only after it has logged out.
     */
    fun logoutIfAuthExpired(error: Throwable): Boolean {
        if (!isAuthExpired(error)) return false
        logout()
        return true
    }

    /**
     * Any ApiException with status 401 or 403 counts whatever its text; otherwise the message is
     * matched against known phrases. This class's own missing-token errors containing 请先登录 also
     * match, so they are treated as expired.
     */
    fun isAuthExpired(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        return if (error is ApiException && error.statusCode in listOf(401, 403)) {
            true
        } else message.contains("无法验证凭据") ||
            message.contains("请先登录") ||
            message.contains("invalid token", ignoreCase = true) ||
            message.contains("could not validate credentials", ignoreCase = true) ||
            message.contains("not authenticated", ignoreCase = true)
    }

    /**
     * Only an explicit false for allowed blocks the action; any other value lets the call return.
     * A blank server message is replaced by a resource-specific upgrade hint.
     */
    private fun consumeUsage(token: String, resource: String) {
        val response = apiClient.postJson(
            "/api/users/me/usage/consume",
            """{"resource":${AuthJsonParser.quote(resource)}}""",
            token
        )
        val allowed = AuthJsonParser.booleanValue(response, "allowed")
        if (allowed == false) {
            error(
                AuthJsonParser.message(response).ifBlank {
                    if (resource == "ai") "当前套餐无法继续使用 AI 功能，请升级套餐。"
                    else "当前套餐无法继续计算，请升级套餐。"
                }
            )
        }
    }

    /**
     * Without user info nothing is written. Example: a blank usage plan type and user type "
     * Monthly " give planCode monthly, isPaid true, isPermanent false; expiresAt likewise prefers
     * the usage's non-blank value.
     */
    private fun cacheEntitlement(user: UserInfo?, usage: UserUsage?, source: String) {
        user ?: return
        val planCode = normalizedPlanCode(usage?.userType?.takeIf { it.isNotBlank() } ?: user.userType)
        val snapshot = EntitlementSnapshot(
            userId = user.id,
            username = user.username,
            planCode = planCode,
            isPaid = isAppPaidPlan(planCode),
            isPermanent = isPermanentPlan(planCode),
            expiresAt = usage?.subExpireAt?.takeIf { it.isNotBlank() } ?: user.subExpireAt,
            lastSyncedAtMillis = System.currentTimeMillis(),
            source = source
        )
        // All fields go through one editor, so readers see the old or the new snapshot, not a mix.
        prefs.edit()
            .putString(KEY_ENTITLEMENT_USER_ID, snapshot.userId)
            .putString(KEY_ENTITLEMENT_USERNAME, snapshot.username)
            .putString(KEY_ENTITLEMENT_PLAN_CODE, snapshot.planCode)
            .putBoolean(KEY_ENTITLEMENT_IS_PAID, snapshot.isPaid)
            .putBoolean(KEY_ENTITLEMENT_IS_PERMANENT, snapshot.isPermanent)
            .putString(KEY_ENTITLEMENT_EXPIRES_AT, snapshot.expiresAt)
            .putLong(KEY_ENTITLEMENT_LAST_SYNCED_AT, snapshot.lastSyncedAtMillis)
            .putString(KEY_ENTITLEMENT_SOURCE, snapshot.source)
            .apply()
    }

    private fun isNetworkFailure(error: Throwable): Boolean {
        // HTTP errors are rejected first, so a server reply never enables offline mode even if its
        // message mentions a timeout; other errors count when they are IOExceptions or their
        // message holds a network-related phrase.
        if (error is ApiException) return false
        val message = error.message.orEmpty()
        return error is IOException ||
            message.contains("network", ignoreCase = true) ||
            message.contains("internet", ignoreCase = true) ||
            message.contains("offline", ignoreCase = true) ||
            message.contains("timed out", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ||
            message.contains("dns", ignoreCase = true) ||
            message.contains("无法连接") ||
            message.contains("网络连接") ||
            message.contains("响应超时")
    }

    /**
     * Keys of the flattened entitlement snapshot, written by cacheEntitlement and read by
     * cachedEntitlementSnapshot.
     */
    private companion object {
        const val KEY_ENTITLEMENT_USER_ID = "entitlement_user_id"
        const val KEY_ENTITLEMENT_USERNAME = "entitlement_username"
        const val KEY_ENTITLEMENT_PLAN_CODE = "entitlement_plan_code"
        const val KEY_ENTITLEMENT_IS_PAID = "entitlement_is_paid"
        const val KEY_ENTITLEMENT_IS_PERMANENT = "entitlement_is_permanent"
        const val KEY_ENTITLEMENT_EXPIRES_AT = "entitlement_expires_at"
        const val KEY_ENTITLEMENT_LAST_SYNCED_AT = "entitlement_last_synced_at"
        const val KEY_ENTITLEMENT_SOURCE = "entitlement_source"
    }
}
