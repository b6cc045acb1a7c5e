/*
 * Hands its stored file item to the point-cloud callback each time it is invoked, and does nothing
 * else.
 */
package cn.ixvotra.app.ui.files

import cn.ixvotra.app.data.files.LocalFileItem

/** 在点云查看器中打开 */
internal class OpenPointCloudClick(
    private val onOpenPointCloud: (LocalFileItem) -> Unit,
    private val item: LocalFileItem,
) : () -> Unit {
    override fun invoke() {
        onOpenPointCloud(item)
    }
}
