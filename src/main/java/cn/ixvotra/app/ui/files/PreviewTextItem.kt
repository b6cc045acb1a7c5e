/*
 * Lazy-list item showing the current preview text. Reading previewText.value during composition
 * redraws it whenever that state changes.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 展示预览正文 */
internal class PreviewTextItem(
    private val previewText: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(previewText.value)
    }
}
