/*
 * Keeps a most-recent-first list of module keys in private shared preferences, stored as one
 * pipe-joined string. record puts a key that the catalog knows at the front and caps the list at
 * twelve. recent reads the list back, resolves each key to its group and sub-module, and returns
 * the first few.
 */
package cn.ixvotra.app.data.model

import android.content.Context

object RecentModuleStore {
    private const val PREFS_NAME = "ixvotra_recent_modules"
    private const val KEY_MODULES = "module_keys"
    private const val MAX_STORED = 12

    fun record(context: Context, moduleKey: String) {
        // Keys that the catalog doesn't know are never stored.
        if (ModuleCatalog.findSubModule(moduleKey) == null) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val next = mergeKeys(
            current = parseKeys(prefs.getString(KEY_MODULES, null)),
            moduleKey = moduleKey,
        )

        prefs.edit()
            .putString(KEY_MODULES, next.joinToString("|"))
            .apply()
    }

    fun recent(context: Context, limit: Int = 4): List<Pair<ModuleGroup, SubModule>> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Keys no longer in the catalog are dropped before the limit applies.
        return parseKeys(prefs.getString(KEY_MODULES, null))
            .mapNotNull { ModuleCatalog.findSubModule(it) }
            .take(limit)
    }

    internal fun parseKeys(raw: String?): List<String> {
        return raw
            .orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    internal fun mergeKeys(current: List<String>, moduleKey: String, limit: Int = MAX_STORED): List<String> {
        // Example: current [a, b, c] with key b gives [b, a, c], so each key appears only once.
        return (listOf(moduleKey) + current.filterNot { it == moduleKey }).take(limit)
    }
}
