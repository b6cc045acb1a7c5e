/*
 * Holds a main module and a sub module name as plain strings.
 */
package cn.ixvotra.app.ui.module

internal data class ModuleSaveContext(
    val mainModule: String = "",
    val subModule: String = "",
)
