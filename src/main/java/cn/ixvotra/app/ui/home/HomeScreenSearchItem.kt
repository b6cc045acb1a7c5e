/*
 * Lazy list item that holds the home search bar, bound both ways to a keyword state the caller
 * owns: typing writes the new text into it, and clearing sets it to an empty string.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.ui.design.ESSearchBar
import cn.ixvotra.app.ui.design.ESSpacing

internal class HomeScreenSearchItem(
    private val keywordState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(ESSpacing.md)) {
            ESSearchBar(
                value = keywordState.value,
                onValueChange = { keywordState.value = it },
                onClear = { keywordState.value = "" },
            )
        }
    }
}
