/*
 * Serializes a TableResult as CSV, as tab-separated text, or as DXF. The CSV and text forms share
 * one layout: the title, the main table, each section after a blank line, then a summary heading
 * with key/value pairs only when a summary exists. DXF output is built only from the result's
 * points through DxfExporter, and hasDxfPoints reports whether there are any.
 */
package cn.ixvotra.app.export.table

import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.export.dxf.DxfExporter

object TableResultExporter {
    fun toCsv(result: TableResult): String = buildString {
        appendLine(csvRow(listOf(result.title)))
        appendLine(csvRow(result.columns))
        result.rows.forEach { appendLine(csvRow(it)) }
        result.sections.forEach { section ->
            appendLine()
            appendLine(csvRow(listOf(section.title)))
            appendLine(csvRow(section.columns))
            section.rows.forEach { appendLine(csvRow(it)) }
        }
        if (result.summary.isNotEmpty()) {
            appendLine()
            appendLine(csvRow(listOf("摘要", "值")))
            result.summary.forEach { (key, value) -> appendLine(csvRow(listOf(key, value))) }
        }
    }

    fun toText(result: TableResult): String = buildString {
        appendLine(result.title)
        appendLine(result.columns.joinToString("\t"))
        result.rows.forEach { appendLine(it.joinToString("\t")) }
        result.sections.forEach { section ->
            appendLine()
            appendLine(section.title)
            appendLine(section.columns.joinToString("\t"))
            section.rows.forEach { appendLine(it.joinToString("\t")) }
        }
        if (result.summary.isNotEmpty()) {
            appendLine()
            appendLine("摘要")
            result.summary.forEach { (key, value) -> appendLine("$key\t$value") }
        }
    }

    /**
     * The layer is the point's group, then its type, then "RESULT" when both are blank; a missing
     * z is written as 0.0.
     */
    fun toDxf(result: TableResult): String =
        DxfExporter.pointsDocument(
            result.points.map { point ->
                DxfExporter.PointEntity(
                    point.group.ifBlank { point.type.ifBlank { "RESULT" } },
                    point.name,
                    point.x,
                    point.y,
                    point.z ?: 0.0
                )
            }
        )

    fun hasDxfPoints(result: TableResult): Boolean = result.points.isNotEmpty()

    /**
     * Quotes are doubled first, then a field is wrapped in quotes only if it holds a comma, quote,
     * CR or LF; for example a"b becomes "a""b".
     */
    private fun csvRow(values: List<String>): String = values.joinToString(",") { value ->
        val safe = value.replace("\"", "\"\"")
        if (safe.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"$safe\"" else safe
    }
}
