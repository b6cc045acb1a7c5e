/*
 * Plan-code helpers used when caching entitlements, plus a parser turning a server expiry string
 * into epoch milliseconds. Codes are trimmed and lowercased before matching, so " Premium " and
 * "premium" classify alike.
 */
@file:JvmName("AuthServiceKt")

package cn.ixvotra.app.data.auth

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

fun normalizedPlanCode(planCode: String): String =
    planCode.trim().lowercase()

fun isAppPaidPlan(planCode: String): Boolean {
    val plan = normalizedPlanCode(planCode)
    return plan in setOf("monthly", "premium", "full", "all", "web_app", "premium_full", "app")
}

fun isPermanentPlan(planCode: String): Boolean {
    val plan = normalizedPlanCode(planCode)
    // Same set as isAppPaidPlan minus monthly, so monthly is paid but not permanent.
    return plan in setOf("premium", "full", "all", "web_app", "premium_full", "app")
}

fun parseExpirationMillis(text: String): Long? {
    val value = text.trim()
    if (value.isBlank()) return null

    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" to false,
        "yyyy-MM-dd'T'HH:mm:ssXXX" to false,
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to false,
        "yyyy-MM-dd'T'HH:mm:ss'Z'" to false,
        "yyyy-MM-dd HH:mm:ss" to false,
        "yyyy-MM-dd" to true
    )

    // Patterns are tried in order with strict parsing; the date-only one comes last because parse
    // accepts a matching prefix and would otherwise swallow full timestamps. Literal 'Z' patterns
    // are read as UTC, the space pattern in the device zone.
    patterns.forEach { (pattern, dateOnly) ->
        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
            if (pattern.endsWith("'Z'")) {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
        val parsed = runCatching { formatter.parse(value) }.getOrNull()
        if (parsed != null) {
            return if (dateOnly) {
                // A date-only expiration lasts until the start of the following day
                val calendar = Calendar.getInstance().apply {
                    time = parsed
                    add(Calendar.DAY_OF_MONTH, 1)
                }
                calendar.timeInMillis
            } else {
                parsed.time
            }
        }
    }
    return null
}
