/*
 * Renders one lazy-list row for an empty results list, telling ResultsEmptyState whether the
 * shared search text holds any non-blank characters.
 */
package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResultsManagementEmptyItem(
    private val searchText: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        ResultsEmptyState(
            searchText.value.isNotBlank(),
        )
    }
}
