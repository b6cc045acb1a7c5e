/*
 * Summarizes a saved payload: its module names, row and parameter counts, and save time.
 */
package cn.ixvotra.app.data.project

data class ProjectPayloadSummary(
    val mainModule: String,
    val subModule: String,
    val rowCount: Int,
    val parameterCount: Int,
    val savedAt: String,
) {
    /**
     * A payload counts as standard if either module name has non-whitespace text.
     */
    val isStandard: Boolean
        get() = mainModule.isNotBlank() || subModule.isNotBlank()
}
