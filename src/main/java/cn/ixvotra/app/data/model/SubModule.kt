/*
 * Describes one module entry: its key, name, description and icon label.
 */
package cn.ixvotra.app.data.model

data class SubModule(
    val key: String,
    val name: String,
    val description: String,
    val iconLabel: String,
)
