/*
 * Click handler that sets this cloud file as the rename target and prefills the rename text with
 * its current filename.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.cloud.CloudFile

/** 用原始文件名初始化重命名输入框 */
internal class CloudRenameClick(
    private val item: CloudFile,
    private val renamingCloud: MutableState<CloudFile?>,
    private val cloudRenameText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renamingCloud.value = item
        cloudRenameText.value = item.filename
    }
}
