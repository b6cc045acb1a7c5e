/*
 * Builds the entries of a file dropdown menu inside a ColumnScope: an optional disabled header
 * showing the current file name, then items with the save, open and add icons, a divider, and an
 * item with the home icon. Each action entry is drawn by the private ModuleFileMenuItem helper.
 * Each click handler first sets the shared fileMenuExpanded state to false and then runs the
 * caller's callback. The caller's flags decide whether the save and add items respond, while the
 * open and home items are always enabled.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcon
import cn.ixvotra.app.ui.design.ESIcons

/** Content of the action bar's file dropdown menu. */
@Composable
internal fun ColumnScope.ModuleActionBarFileMenuContent(
    currentFileName: String?,
    saveEnabled: Boolean,
    onSave: () -> Unit,
    onOpenFiles: () -> Unit,
    createNewEnabled: Boolean,
    onCreateNew: () -> Unit,
    onHome: () -> Unit,
    fileMenuExpanded: MutableState<Boolean>,
) {
    // Current file name is shown as a disabled header entry when present.
    currentFileName?.takeIf { it.isNotBlank() }?.let { fileName ->
        DropdownMenuItem(
            text = {
                Text(
                    text = fileName,
                    color = ESColors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            onClick = {},
            leadingIcon = {
                ESIcon(
                    icon = ESIcons.open,
                    contentDescription = null,
                    tint = ESColors.textSecondary,
                    size = 18.dp,
                )
            },
            enabled = false,
        )
        // The divider sits inside the let block, so it appears only with the header; a null or
        // blank name leaves out both.
        HorizontalDivider()
    }
    ModuleFileMenuItem("保存", ESIcons.save, saveEnabled) {
        // Clearing the shared expanded flag before calling back dismisses the dropdown; every item
        // below keeps this close-then-act order.
        fileMenuExpanded.value = false
        onSave()
    }
    ModuleFileMenuItem("打开", ESIcons.open, true) {
        fileMenuExpanded.value = false
        onOpenFiles()
    }
    ModuleFileMenuItem("新建", ESIcons.add, createNewEnabled) {
        fileMenuExpanded.value = false
        onCreateNew()
    }
    HorizontalDivider()
    ModuleFileMenuItem("返回首页", ESIcons.home, true) {
        fileMenuExpanded.value = false
        onHome()
    }
}

/**
 * Gives every action entry the same 14 sp medium label and 18 dp primary-tinted icon; when enabled
 * is false, DropdownMenuItem does not react to clicks, so onClick never fires.
 */
@Composable
private fun ModuleFileMenuItem(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        },
        onClick = onClick,
        enabled = enabled,
        leadingIcon = {
            ESIcon(
                icon = icon,
                contentDescription = null,
                tint = ESColors.textPrimary,
                size = 18.dp,
            )
        },
    )
}
