/*
 * Pairs a dialog message with an optional file that defaults to null.
 */
package cn.ixvotra.app.ui.module

import java.io.File

internal data class ModuleExportDialogState(
    val message: String,
    val file: File? = null,
)
