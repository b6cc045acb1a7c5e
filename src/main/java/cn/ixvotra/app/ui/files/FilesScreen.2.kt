package cn.ixvotra.app.ui.files

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESRadius

/**
 * Binary megabyte, so 486L * MB is 509,607,936 bytes. The Long type keeps sums in range: the six
 * preview files total 2764 MB, which is past Int's maximum of 2,147,483,647 bytes.
 */
private const val MB = 1024L * 1024L

/**
 * Row data for the file list. sizeText is what is displayed, and sizeBytes is the numeric size.
 */
private data class PreviewFile(
    val id: String,
    val name: String,
    val format: String,
    val sizeText: String,
    val sizeBytes: Long,
    val sourceLabel: String,
    val placeholderColor: Color
)

/**
 * Each sizeText must match its sizeBytes by hand, for example "486 MB" with 486L * MB, because
 * neither value is derived from the other.
 */
private val previewFiles = listOf(
    PreviewFile("1", "客流记录_2026年04月25日.mp4", "MP4", "486 MB", 486L * MB, "本地", Mocha),
    PreviewFile("2", "客流记录_2026年04月24日.mp4", "MP4", "512 MB", 512L * MB, "本地", Slate),
    PreviewFile("3", "客流记录_2026年04月23日.mp4", "MP4", "398 MB", 398L * MB, "本地", Sage),
    PreviewFile("4", "客流记录_2026年04月22日.mp4", "MP4", "456 MB", 456L * MB, "本地", Mocha),
    PreviewFile("5", "客流记录_2026年04月21日.mp4", "MP4", "489 MB", 489L * MB, "已上传", Slate),
    PreviewFile("6", "客流记录_2026年04月20日.mp4", "MP4", "423 MB", 423L * MB, "已上传", Sage)
)

@Composable
private fun FileTabRow(
    tab: FileBrowserTab,
    localCount: Int,
    cloudCount: Int,
    onSelect: (FileBrowserTab) -> Unit
) {
    /**
     * Both buttons take weight 1f, so after the 1dp divider is measured the remaining width is
     * split evenly between the two tabs.
     */
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        FileTabButton(
            label = "本地 ($localCount)",
            selected = tab == FileBrowserTab.Local,
            modifier = Modifier.weight(1f)
        ) { onSelect(FileBrowserTab.Local) }
        Surface(
            modifier = Modifier.size(width = 1.dp, height = 28.dp),
            color = ESColors.stroke
        ) {}
        FileTabButton(
            label = "云端 ($cloudCount)",
            selected = tab == FileBrowserTab.Cloud,
            modifier = Modifier.weight(1f)
        ) { onSelect(FileBrowserTab.Cloud) }
    }
}

@Composable
private fun FileTabButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the tap area includes the 13dp of vertical padding as
    // well as the text.
    Text(
        text = label,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        color = if (selected) ESColors.success else ESColors.textSecondary,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun EmptyFileCard(title: String, subtitle: String) {
    // The card has no elevation or shadow, so the 1dp border alone separates it from the
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(ESRadius.card),
        color = ESColors.panelTint,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, ESColors.stroke)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = ESColors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = subtitle,
                color = ESColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun FileRow(
    file: PreviewFile,
    onCheckedChange: (Boolean) -> Unit,
    onDelete: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = ESColors.panelTint,
        border = BorderStroke(1.dp, ESColors.stroke.copy(alpha = 0.55f))
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Checkbox(
                checked = false,
                onCheckedChange = onCheckedChange
            )
            VideoThumbnail(
                color = file.placeholderColor,
                modifier = Modifier
                    .width(62.dp)
                    .height(44.dp)
            )
            // weight(1f) gives this column only the width left after the fixed-width items. A long
            // name is then cut off by the ellipsis instead of pushing the delete icon out of the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = file.name,
                    color = ESColors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This renders as "MP4 | 486 MB".
                    Text(
                        text = "${file.format} | ${file.sizeText}",
                        color = ESColors.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.width(2.dp))
                    StateChip(file.sourceLabel, ESColors.textPrimary)
                }
            }
            // size comes before clickable, so the tap area is the 18dp icon box.
            Icon(imageVector = Icons.Filled.DeleteOutline, contentDescription = "删除", tint = ESColors.textSecondary, modifier = Modifier.size(18.dp).clickable(onClick = onDelete))
        }
    }
}
