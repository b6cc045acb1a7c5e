package cn.ixvotra.app.data.ai

/**
 * A module that recognized table rows can be imported into.
 */
data class AiImportTarget(
    val moduleKey: String,
    val moduleName: String,
)
