package cn.ixvotra.app.data.project

import cn.ixvotra.app.domain.model.TableResult

/**
 * Turns a computed result into standard payload content: each table row becomes one row keyed
 * col0..N, and each summary pair becomes a parameter named by its label.
 */
object TableResultProjectMapper {
    fun dataRows(result: TableResult): List<Map<String, String>> =
        result.rows.map { row -> row.withIndex().associate { (index, value) -> "col$index" to value } }

    fun parameters(result: TableResult): Map<String, String> = result.summary.toMap()
}
