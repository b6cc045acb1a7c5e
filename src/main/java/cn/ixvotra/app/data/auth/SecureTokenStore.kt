/*
 * Keeps the bearer token in a private SharedPreferences file: loadToken gives null until saveToken
 * runs, and clear wipes the whole file. Writes use apply, so they reach disk asynchronously.
 */
package cn.ixvotra.app.data.auth

import android.content.Context

/**
 * Keeps the bearer token in the app's private preferences.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixvotra_secure_token", Context.MODE_PRIVATE)

    fun loadToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
