/*
 * Maps the backend's JSON answers onto the auth and payment data classes. Every string field goes
 * through the private text extension, so a missing key and a JSON null both read as "". parseLogin
 * reuses userInfoJson and parseUserInfo, so the login text is parsed twice. The parse methods
 * throw on malformed JSON, while message and booleanValue catch errors and return "" or null.
 */
package cn.ixvotra.app.data.auth

import org.json.JSONObject

/**
 * Reads the backend's snake_case answers. Missing fields and JSON null read as "".
 */
object AuthJsonParser {
    /**
     * JSONObject.quote adds the surrounding quotes and escapes, for request bodies built by hand.
     */
    fun quote(value: String): String = JSONObject.quote(value)

    /** The token is `access_token` (or `token`); the user is the `user` object. */
    fun parseLogin(json: String): LoginResult {
        val root = JSONObject(json)
        // For {"token":"abc"} with no access_token the token is "abc"; if both keys are missing it
        // is "".
        val token = root.text("access_token").ifBlank { root.text("token") }
        // Throws if "user" is missing or is not an object, because userInfoJson uses
        // getJSONObject.
        return LoginResult(token = token, userInfo = parseUserInfo(userInfoJson(json)))
    }

    fun userInfoJson(json: String): String = JSONObject(json).getJSONObject("user").toString()

    fun parseUserInfo(json: String): UserInfo {
        val root = JSONObject(json)
        return UserInfo(
            id = root.text("id"),
            username = root.text("username"),
            nickname = root.text("nickname"),
            email = root.text("email"),
            phone = root.text("phone"),
            userType = root.text("user_type"),
            subExpireAt = root.text("sub_expire_at"),
            calcCount = root.text("calc_count"),
        )
    }

    fun parseUserUsage(json: String): UserUsage {
        val root = JSONObject(json)
        return UserUsage(
            userType = root.text("user_type"),
            subExpireAt = root.text("sub_expire_at"),
            calcCount = root.text("calc_count"),
            calcLimit = root.text("calc_limit"),
        )
    }

    /** The `message` (or FastAPI's `detail`) text; "" when absent or when json is no object. */
    fun message(json: String): String = runCatching {
        val root = JSONObject(json)
        root.text("message").ifBlank { root.text("detail") }
    }.getOrDefault("")

    /**
     * getBoolean accepts true/false or the strings "true"/"false" and throws on anything else;
     * runCatching turns that throw into null, as it does for invalid JSON.
     */
    fun booleanValue(json: String, key: String): Boolean? = runCatching {
        val root = JSONObject(json)
        if (root.has(key)) root.getBoolean(key) else null
    }.getOrNull()

    fun parsePaymentOrder(json: String): PaymentOrder {
        val root = JSONObject(json)
        return PaymentOrder(
            orderNo = root.text("order_no"),
            amount = root.text("amount"),
            planType = root.text("plan_type"),
            planLabel = root.text("plan_label"),
            payMethod = root.text("pay_method"),
            expireAt = root.text("expire_at"),
            createdAt = root.text("created_at"),
        )
    }

    fun parsePaymentOrderStatus(json: String): PaymentOrderStatus {
        val root = JSONObject(json)
        return PaymentOrderStatus(
            orderNo = root.text("order_no"),
            planType = root.text("plan_type"),
            amount = root.text("amount"),
            payMethod = root.text("pay_method"),
            status = root.text("status"),
            paidAt = root.text("paid_at"),
            verifiedAt = root.text("verified_at"),
            expireAt = root.text("expire_at"),
            createdAt = root.text("created_at"),
        )
    }

    /**
     * optString alone would turn a JSON null into the text "null"; numbers come back as text, e.g.
     * 5 gives "5".
     */
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)
}
