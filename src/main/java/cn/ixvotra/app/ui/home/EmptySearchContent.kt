/*
 * Renders the empty-search card for the current query; reading the state's value here makes the
 * item recompose on each edit.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.EmptySearchContent(searchText: MutableState<String>) {
    EmptySearchCard(query = searchText.value)
}
