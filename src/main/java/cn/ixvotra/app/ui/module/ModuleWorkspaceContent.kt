/*
 * Picks the workspace composable for a module, trying the when branches in order. The line-layout
 * key wins even when schema actions are enabled. schemaActionsEnabled wins over the dwg and
 * point-cloud keys, and unmatched keys fall back to ModuleFallbackState.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composable
import cn.ixvotra.app.data.model.SubModule

internal class ModuleWorkspaceContent(
    private val moduleKey: String,
    private val schemaActionsEnabled: Boolean,
    private val sub: SubModule,
    private val projectFileName: String
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    when {
          moduleKey == "line-layout" -> LineLayoutWorkspace()
          schemaActionsEnabled -> IosSchemaWorkspace(sub.name)
          moduleKey == "dwg-viewer" -> DwgViewerWorkspace()
          moduleKey == "point-cloud-process" -> PointCloudProcessDemo(projectFileName)
          moduleKey == "point-cloud-viewer" -> PointCloudViewerDemo(projectFileName)
          else -> ModuleFallbackState(moduleKey)
        }
  }
}
