/*
 * Renders a module group's name as a small heading row in a lazy list, with two dp of padding
 * above and below.
 */
package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.ui.design.ESColors

internal class ResultsModuleCatalogTitle(
    private val group: ModuleGroup,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The text style comes from the current MaterialTheme typography, while the color is fixed
        // to ESColors.textSecondary.
        Text(
            text = group.name,
            style = MaterialTheme.typography.labelLarge,
            color = ESColors.textSecondary,
            modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
        )
    }
}
