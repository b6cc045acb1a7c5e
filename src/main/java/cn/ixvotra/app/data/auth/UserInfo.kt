package cn.ixvotra.app.data.auth

/**
 * The signed-in user as the server reports it; numbers and missing values are kept as text.
 */
data class UserInfo(
    val id: String,
    val username: String,
    val nickname: String,
    val email: String,
    val phone: String,
    val userType: String,
    val subExpireAt: String,
    val calcCount: String,
)
