/*
 * Renders a right-aligned row that expands or collapses every result group at once. It shares two
 * states with its caller: the set of expanded group names and a flag for the last bulk action.
 */
package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.ui.design.ESColors

// ── 展开/折叠全部 ──────────────────────────────────────────────────────────────
internal class ExpandAllRow(
    private val expandedGroups: MutableState<Set<String>>,
    private val groups: List<ResultGroup>,
    private val allExpanded: MutableState<Boolean>
) {
    /**
     * As an extension on LazyItemScope, this can only be called inside a lazy list item. A click
     * writes both states, and recomposition then refreshes the icon and the label.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier.fillMaxWidth().clickable {
                // 切换标记后：标记为 true 时展开全部分组，否则清空已展开的分组
                allExpanded.value = !allExpanded.value
                // Each group is keyed by its name, so groups A, B and C give {A, B, C}. The flag
                // must flip first because this line reads its new value.
                expandedGroups.value = if (allExpanded.value) groups.map { it.group.name }.toSet() else emptySet()
            }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the label decide from the set's size, not from the flag. For example, 3
            // of 3 groups expanded one by one shows ExpandLess.
            Icon(
                if (expandedGroups.value.size == groups.size) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = ESColors.textSecondary
            )
            Text(
                if (expandedGroups.value.size == groups.size) "折叠全部" else "展开全部",
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
