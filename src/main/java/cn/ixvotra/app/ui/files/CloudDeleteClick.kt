/*
 * Click handler that marks this cloud file as the pending delete target in deletingCloud, which
 * opens the confirmation dialog.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.cloud.CloudFile

/** 打开删除确认弹窗 */
internal class CloudDeleteClick(
    private val item: CloudFile,
    private val deletingCloud: MutableState<CloudFile?>,
) : () -> Unit {
    override fun invoke() {
        deletingCloud.value = item
    }
}
