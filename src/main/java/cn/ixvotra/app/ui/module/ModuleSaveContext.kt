package cn.ixvotra.app.ui.module

/**
 * Both fields have defaults, so a context can be built without either.
 */
private data class ModuleSaveContext(
    val mainModule: String = "",
    val subModule: String = "",
)
