package cn.ixvotra.app.ui.files

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvotra.app.R
import cn.ixvotra.app.ui.design.ESColors
import java.util.Date

@Composable
private fun FileListRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
    extra: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // The row click is kept off the outer Row so tapping the round button runs only
        // onMoreClick. The weight lets this side shrink while the button keeps its 40dp.
        Row(
            modifier = Modifier.weight(1f).clickable(enabled = enabled, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                tint = ESColors.primary,
                modifier = Modifier.size(29.dp)
            )
            // Weighting the text column makes long titles and subtitles end in an ellipsis instead
            // of pushing the icon or button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = ESColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = ESColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Box {
            Surface(
                modifier = Modifier.size(40.dp).clickable(enabled = enabled, onClick = onMoreClick),
                shape = CircleShape,
                color = ESColors.panelTint,
                border = BorderStroke(1.dp, ESColors.stroke)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.ChevronRight,
                        contentDescription = "复核",
                        tint = ESColors.textPrimary,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // Box stacks its children, so extra is drawn over the round button rather than beside
            // it.
            extra()
        }
    }
}

/**
 * When updatedAtMs is zero or negative, this falls back to the first six characters of id. For
 * example, id "abcdef123" gives "ID:abcdef". A shorter id is used whole.
 */
private fun ESFileSummary.isoUtcMinute(): String =
    updatedAtMs.takeIf { it > 0L }
        ?.let { utcMinuteFormat.format(Date(it)) }
        ?: "ID:${id.take(6)}"

private fun ESRecordStatus.label(): String = when (this) {
    ESRecordStatus.PROCESSED -> "已识别"
    ESRecordStatus.PROCESSING -> "处理中"
    ESRecordStatus.FAILED -> "失败"
    ESRecordStatus.NO_FILM -> "无胶片"
    ESRecordStatus.DRAFT -> "草稿"
}

/**
 * NO_FILM and DRAFT reach the neutral drawable through else, as would any status added later,
 * while label() has no else and must gain a case before it compiles.
 */
private fun ESRecordStatus.toneRes(): Int = when (this) {
    ESRecordStatus.PROCESSED -> R.drawable.status_success
    ESRecordStatus.PROCESSING -> R.drawable.status_warning
    ESRecordStatus.FAILED -> R.drawable.status_danger
    else -> R.drawable.status_neutral
}
