/*
 * Fills the preview state for one local file. The title becomes the file name, and the text comes
 * from LocalFilePreviewBuilder, given the item and its optional summary.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.files.LocalFilePreviewBuilder
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.project.ProjectPayloadSummary

/** 预览本地文件内容 */
internal class PreviewClick(
    private val item: LocalFileItem,
    private val scope: LazyItemScope,
    private val previewTitle: MutableState<String>,
    private val summary: ProjectPayloadSummary?,
    private val repository: ProjectRepository,
    private val previewText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        previewTitle.value = item.fileName
        // The repository read is passed as a lambda, so the builder decides whether the file text
        // is read at all.
        previewText.value = LocalFilePreviewBuilder.build(item, summary) { repository.previewLocalText(item) }
    }
}
