/*
 * Persists a profile draft in private shared preferences: saveDraft trims and writes all three
 * fields, and loadDraft reads them back as empty strings when absent.
 */
package cn.ixvotra.app.data.auth

import android.content.Context

class ProfileLocalStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadDraft(): ProfileDraft {
        return ProfileDraft(
            nickname = prefs.getString(KEY_NICKNAME, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            phone = prefs.getString(KEY_PHONE, "") ?: "",
        )
    }

    fun saveDraft(draft: ProfileDraft) {
        // apply updates memory at once and disk later, so an immediate loadDraft already sees the
        // trimmed values.
        prefs.edit()
            .putString(KEY_NICKNAME, draft.nickname.trim())
            .putString(KEY_EMAIL, draft.email.trim())
            .putString(KEY_PHONE, draft.phone.trim())
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, so loadDraft afterwards returns an all-empty
        // draft.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "ixvotra_profile_local"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
    }
}
