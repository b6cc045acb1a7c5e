/*
 * Shows the point-cloud demo that matches moduleKey and passes it onBack; any other key renders
 * nothing, because the when has no else branch.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composable

internal class ModuleDemoContent(
    private val moduleKey: String,
    private val projectFileName: String,
    private val onBack: () -> Unit
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    when {
    moduleKey == "point-cloud-process" -> PointCloudProcessDemo(projectFileName, onBack)
    moduleKey == "point-cloud-viewer" -> PointCloudViewerDemo(projectFileName, onBack)
  }
  }
}
