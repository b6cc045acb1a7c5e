/*
 * Describes one table column: display label, project key, default and required flag.
 */
package cn.ixvotra.app.data.project

data class ProjectColumnSpec(
    val key: String,
    val label: String,
    val projectKey: String,
    val defaultValue: String = "",
    val required: Boolean = false,
)
