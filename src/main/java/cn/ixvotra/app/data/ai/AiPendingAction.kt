/*
 * Four closed cases of an action awaiting execution: opening a module, point cloud or project, or
 * importing a recognized table; data classes compare by value.
 */
package cn.ixvotra.app.data.ai

sealed class AiPendingAction {
    data class OpenModule(val moduleKey: String, val moduleName: String) : AiPendingAction()
    data class OpenPointCloud(val fileName: String) : AiPendingAction()
    data class OpenProject(val fileName: String, val moduleKey: String, val moduleName: String) : AiPendingAction()
    /**
     * Each row is a string-to-string map; parameters are empty unless supplied.
     */
    data class ImportRecognizedTable(
        val sourceName: String,
        val moduleKey: String,
        val moduleName: String,
        val rows: List<Map<String, String>>,
        val parameters: Map<String, String> = emptyMap(),
    ) : AiPendingAction()
}
