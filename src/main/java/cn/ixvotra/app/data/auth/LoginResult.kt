/*
 * Pairs the token returned by a login with the user's info.
 */
package cn.ixvotra.app.data.auth

data class LoginResult(
    val token: String,
    val userInfo: UserInfo,
)
