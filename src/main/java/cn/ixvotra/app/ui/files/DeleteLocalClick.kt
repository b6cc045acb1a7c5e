/*
 * Only stores item in deletingLocal; it deletes nothing itself, and a later click replaces the
 * stored item.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.files.LocalFileItem

/** 打开本地删除确认弹窗 */
internal class DeleteLocalClick(
    private val item: LocalFileItem,
    private val deletingLocal: MutableState<LocalFileItem?>,
) : () -> Unit {
    override fun invoke() {
        deletingLocal.value = item
    }
}
