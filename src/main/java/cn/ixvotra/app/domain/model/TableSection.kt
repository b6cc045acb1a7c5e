/*
 * Titled block of string rows under named columns, held in TableResult's sections list.
 */
package cn.ixvotra.app.domain.model

data class TableSection(
    val title: String,
    val columns: List<String>,
    val rows: List<List<String>>
)
