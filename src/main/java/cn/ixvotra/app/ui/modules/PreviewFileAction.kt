/*
 * Wraps previewResultFile as a callback on LocalFileItem, binding the context and the dialog
 * message state once.
 */
package cn.ixvotra.app.ui.modules

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.files.LocalFileItem

// ── 文件操作 ──────────────────────────────────────────────────────────────────
internal class PreviewFileAction(
    private val context: Context,
    private val dialogMessage: MutableState<String>
) : (LocalFileItem) -> Unit {
    override fun invoke(file: LocalFileItem) {
        previewResultFile(context, dialogMessage, file)
    }
}
