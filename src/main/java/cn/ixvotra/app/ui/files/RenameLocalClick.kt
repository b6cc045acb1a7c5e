/*
 * Starts a rename by marking this item as the one being renamed and prefilling the input with its
 * current file name.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.files.LocalFileItem

/** 用原始文件名初始化本地重命名输入框 */
internal class RenameLocalClick(
    private val item: LocalFileItem,
    private val renamingLocal: MutableState<LocalFileItem?>,
    private val localRenameText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renamingLocal.value = item
        localRenameText.value = item.fileName
    }
}
