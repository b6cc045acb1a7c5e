/*
 * Returns a lazy-list item renderer that draws entry i of items as one row of single-line cells.
 * Rows are striped by index, and a divider follows each row whose index is below
 * result.rows.lastIndex. With five result rows, rows 0 to 3 get a divider and row 4 does not.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.ui.design.ESColors

/**
 * Background alternates by index parity: even indices such as 0 and 2 use the surface color, and
 * odd indices use the background color.
 */
internal fun ResultRowItem(items: List<List<String>>, result: TableResult, columnWidths: List<Dp>): @Composable LazyItemScope.(Int) -> Unit = { i: Int ->
    val item = items[i]
    Row(
        modifier = Modifier.background(if (i % 2 == 0) ESColors.surface else ESColors.background),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each cell takes the width at its own column index, or 120 dp when columnWidths is
        // shorter than the row. Only the first cell is semibold, and overflowing text is cut with
        // an ellipsis.
        item.forEachIndexed { index, cell ->
            Text(
                text = cell,
                style = MaterialTheme.typography.bodyMedium,
                color = ESColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .width(columnWidths.getOrElse(index) { 120.dp })
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                fontWeight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
    if (i < result.rows.lastIndex) HorizontalDivider(color = ESColors.stroke)
}
