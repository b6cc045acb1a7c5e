/*
 * Holds a saved project: module names, data rows as string maps, parameters and untyped extra
 * fields, with version defaulting to 2.
 */
package cn.ixvotra.app.data.project

data class StandardProjectPayload(
    val version: Int = 2,
    val savedAt: String,
    val mainModule: String,
    val subModule: String,
    val data: List<Map<String, String>>,
    val parameters: Map<String, String>,
    val extraFields: Map<String, Any> = emptyMap(),
)
