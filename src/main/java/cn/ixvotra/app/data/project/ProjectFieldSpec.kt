/*
 * Describes one project field: its label, value source, project key, default value and whether it
 * is required.
 */
package cn.ixvotra.app.data.project

data class ProjectFieldSpec(
    val key: String,
    val label: String,
    val source: ProjectValueSource,
    val projectKey: String,
    val defaultValue: String = "",
    val required: Boolean = false,
)
