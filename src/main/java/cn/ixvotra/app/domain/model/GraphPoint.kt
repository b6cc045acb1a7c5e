/*
 * Named x, y point with a type; z and designZ default to null, group to an empty string and meta
 * to an empty map.
 */
package cn.ixvotra.app.domain.model

data class GraphPoint(
    val name: String,
    val x: Double,
    val y: Double,
    val type: String,
    val z: Double? = null,
    val designZ: Double? = null,
    val group: String = "",
    val meta: Map<String, String> = emptyMap()
)
