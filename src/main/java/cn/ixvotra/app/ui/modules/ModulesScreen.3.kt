package cn.ixvotra.app.ui.modules

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.HorizontalDivider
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
import cn.ixvotra.app.data.model.ModuleGroup
import cn.ixvotra.app.data.model.SubModule
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESModuleIcon
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESRadius

// A grouped section of sub-modules, each drawn as a tappable row with dividers between them.
@Composable
fun ModuleSection(group: ModuleGroup, onOpenModule: (String) -> Unit, iosListStyle: Boolean = false) {
    // The list style drops the corner radius and border so sections sit flush edge to edge.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = if (iosListStyle) RoundedCornerShape(0.dp) else RoundedCornerShape(ESRadius.card),
        color = ESColors.surface,
        border = if (iosListStyle) null else BorderStroke(1.dp, ESColors.stroke),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier) {
            group.subModules.forEachIndexed { index, module ->
                ModuleRow(group, module, onOpenModule, iosListStyle)
                // Dividers go only between rows, so none follows the last row, and an empty group
                // draws an empty surface.
                if (index < group.subModules.lastIndex) {
                    // In the list style the inset is 24 dp padding, plus the 34 dp icon, plus 22
                    // dp spacing, which is 80 dp, so the divider starts under the text column.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = if (iosListStyle) 80.dp else 62.dp),
                        color = ESColors.stroke
                    )
                }
            }
        }
    }
}

/**
 * One tappable row that reports the sub-module's key, not its name.
 */
@Composable
private fun ModuleRow(group: ModuleGroup, module: SubModule, onOpenModule: (String) -> Unit, iosListStyle: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenModule(module.key) }
            .padding(horizontal = if (iosListStyle) 24.dp else 14.dp, vertical = if (iosListStyle) 15.dp else 11.dp),
        horizontalArrangement = Arrangement.spacedBy(if (iosListStyle) 22.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (iosListStyle) {
            Icon(
                imageVector = ESIcons.subModuleIcon(module.key, group.key),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = ESColors.moduleAccent(group.key)
            )
        } else {
            ESModuleIcon(ESIcons.subModuleIcon(module.key, group.key), ESColors.moduleAccent(group.key), modifier = Modifier.size(38.dp))
        }
        // weight(1f) gives the text the leftover width, so long names ellipsize instead of pushing
        // the chevron off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                module.name,
                style = if (iosListStyle) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
                fontWeight = if (iosListStyle) FontWeight.SemiBold else FontWeight.Normal,
                color = ESColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                module.description,
                style = MaterialTheme.typography.bodySmall,
                color = ESColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, modifier = Modifier.size(22.dp), tint = ESColors.textTertiary)
    }
}
