/*
 * Titled table of string rows under named columns; summary pairs, points and extra sections each
 * default to an empty list.
 */
package cn.ixvotra.app.domain.model

data class TableResult(
    val title: String,
    val columns: List<String>,
    val rows: List<List<String>>,
    val summary: List<Pair<String, String>> = emptyList(),
    val points: List<GraphPoint> = emptyList(),
    val sections: List<TableSection> = emptyList()
)
