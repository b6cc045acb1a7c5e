/*
 * Shows every recent-tab entry in a segmented control, labeled with each tab's label. Selecting an
 * entry writes it into the shared state, which recomposes whatever reads that state.
 */
package cn.ixvotra.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.ixvotra.app.ui.design.ESSegmentedControl

@Composable
fun LazyItemScope.RecentTabsContent(selectedTab: MutableState<HomeRecentTab>) {
    ESSegmentedControl(
        items = HomeRecentTab.entries,
        selected = selectedTab.value,
        label = { it.label },
        onSelect = { selectedTab.value = it },
    )
}
