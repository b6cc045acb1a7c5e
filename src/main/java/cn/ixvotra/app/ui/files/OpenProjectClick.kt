/*
 * Forwards its file item and its possibly null project summary, unchanged, to the open-project
 * callback on each invocation, leaving any module lookup to that callback.
 */
package cn.ixvotra.app.ui.files

import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.project.ProjectPayloadSummary

/** 打开项目所属模块 */
internal class OpenProjectClick(
    private val summary: ProjectPayloadSummary?,
    private val item: LocalFileItem,
    private val onOpenProject: (LocalFileItem, ProjectPayloadSummary?) -> Unit,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onOpenProject(item, summary)
    }
}
