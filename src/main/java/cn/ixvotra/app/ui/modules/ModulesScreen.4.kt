package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import java.time.format.DateTimeFormatter

// One collapsible section of results: a clickable header row for the module and,
// when expanded, a row for each of its files.
@Composable
private fun ResultModuleSection(
    resultGroup: ResultGroup,
    expanded: Boolean,
    formatter: DateTimeFormatter,
    loading: Boolean,
    onOpenFile: (LocalFileItem) -> Unit,
    onPreviewFile: (LocalFileItem) -> Unit,
    onShareFile: (LocalFileItem) -> Unit,
    onUploadFile: (LocalFileItem) -> Unit,
    onDeleteFile: (LocalFileItem) -> Unit,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = ESColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative because the group name beside it carries the meaning.
                Icon(
                    ESIcons.groupIcon(resultGroup.group.key),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ESColors.moduleAccent(resultGroup.group.key),
                )
                // weight(1f) gives the name all the leftover width, which pushes the badge and
                // chevron to the end of the row.
                Text(
                    resultGroup.group.name,
                    modifier = Modifier.weight(1f),
                    color = ESColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The count badge shows files.size, which is 0 for an empty group. A 999.dp radius
                // is larger than half the badge height, so the corners clamp into a pill shape.
                Text(
                    resultGroup.files.size.toString(),
                    modifier = Modifier
                        .background(ESColors.surfaceMuted, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = ESColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The AutoMirrored arrow flips in right-to-left layouts. ExpandMore is symmetric
                // and needs no mirroring.
                Icon(
                    if (expanded) Icons.Outlined.ExpandMore else Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ESColors.textSecondary,
                )
            }
        }

        // File rows are composed only while expanded, so collapsing the section removes them from
        // composition entirely.
        if (expanded) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = ESColors.surface,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp,
            ) {
                Column {
                    // Each lambda captures its own item, so the row's buttons pass that file to
                    // the section-level handlers without ResultFileRow knowing about them.
                    resultGroup.files.forEachIndexed { index, item ->
                        ResultFileRow(
                            item,
                            formatter,
                            loading,
                            { onOpenFile(item) },
                            { onPreviewFile(item) },
                            { onShareFile(item) },
                            { onUploadFile(item) },
                            { onDeleteFile(item) },
                        )
                        // Dividers go only between rows, never after the last one. An empty list
                        // has lastIndex -1, so it draws no rows and no dividers, and a single file
                        // gets no divider.
                        if (index < resultGroup.files.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 48.dp),
                                color = ESColors.stroke,
                            )
                        }
                    }
                }
            }
        }
    }
}
