package cn.ixvotra.app.data.auth

/**
 * Today's usage and the plan it counts against; numbers and missing values are kept as text.
 */
data class UserUsage(
    val userType: String,
    val subExpireAt: String,
    val calcCount: String,
    val calcLimit: String,
)
