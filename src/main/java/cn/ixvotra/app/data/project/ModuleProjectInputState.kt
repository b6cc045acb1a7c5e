/*
 * Entered values as named fields plus row maps, both empty by default.
 */
package cn.ixvotra.app.data.project

data class ModuleProjectInputState(
    val fields: Map<String, String> = emptyMap(),
    val rows: List<Map<String, String>> = emptyList(),
)
