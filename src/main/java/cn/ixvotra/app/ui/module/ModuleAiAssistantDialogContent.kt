/*
 * Wraps AiScreen for use in a dialog, passing the three open callbacks through unchanged, mapping
 * onDismiss to its onClose and fixing its outer padding at 28 dp.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cn.ixvotra.app.ui.ai.AiScreen

/** Embedded AI assistant chat shown inside the module's AI dialog. */
@Composable
fun ModuleAiAssistantDialogContent(
    onOpenModule: (String) -> Unit,
    onOpenProject: (String, String) -> Unit,
    onOpenPointCloud: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AiScreen(
        onOpenModule = onOpenModule,
        onOpenProject = onOpenProject,
        onOpenPointCloud = onOpenPointCloud,
        onClose = onDismiss,
        outerPadding = 28.dp,
    )
}
