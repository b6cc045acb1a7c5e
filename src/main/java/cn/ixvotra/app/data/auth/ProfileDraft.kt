/*
 * Holds editable profile fields, each defaulting to an empty string.
 */
package cn.ixvotra.app.data.auth

data class ProfileDraft(
    val nickname: String = "",
    val email: String = "",
    val phone: String = "",
)
