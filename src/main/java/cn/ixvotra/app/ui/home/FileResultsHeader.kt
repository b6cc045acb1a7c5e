/*
 * Lazy list item that draws the file-results section title, with the number of matched files shown
 * in brackets after the label.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.files.LocalFileItem

internal class FileResultsHeader(
    private val fileMatches: List<LocalFileItem>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionTitle("文件结果 (${fileMatches.size})")
    }
}
