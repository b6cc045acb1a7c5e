/*
 * Builds a plain-text preview for a local file, choosing the format by its lowercased extension.
 * Project JSON with a summary, DXF drawings, PDFs and point-cloud files get labelled summaries
 * that open with the file name and a blank line. Everything else uses the caller's raw text. That
 * text comes from a lambda, so it is produced only when a branch falls back to it.
 */
package cn.ixvotra.app.data.files

import cn.ixvotra.app.data.project.ProjectPayloadSummary
import cn.ixvotra.app.domain.dxf.DxfParser
import cn.ixvotra.app.pointcloud.processing.PointCloudToolkit

object LocalFilePreviewBuilder {
    private val pointCloudExtensions = setOf("ply", "obj", "las", "stl", "pcd")

    /**
     * A file with no extension yields an empty string and falls through to the raw preview.
     */
    fun build(
        item: LocalFileItem,
        projectSummary: ProjectPayloadSummary?,
        rawPreview: () -> String,
    ): String = when (item.file.extension.lowercase()) {
        "json" -> projectPreview(item, projectSummary, rawPreview)
        "dxf" -> dxfPreview(item, rawPreview)
        "pdf" -> pdfPreview(item)
        in pointCloudExtensions -> pointCloudPreview(item, rawPreview)
        else -> rawPreview()
    }

    internal fun projectPreview(
        item: LocalFileItem,
        summary: ProjectPayloadSummary?,
        rawPreview: () -> String,
    ): String {
        // Without a parsed summary the JSON is shown as raw text.
        if (summary == null) return rawPreview()
        return buildString {
            appendLine(item.fileName)
            appendLine()
            appendLine("类型：标准项目")
            // Blank module names print as a dash, while a blank save time drops its whole line.
            appendLine("主模块：${summary.mainModule.ifBlank { "-" }}")
            appendLine("子模块：${summary.subModule.ifBlank { "-" }}")
            appendLine("数据行数：${summary.rowCount}")
            appendLine("参数项数：${summary.parameterCount}")
            if (summary.savedAt.isNotBlank()) appendLine("保存时间：${summary.savedAt}")
        }.trimEnd()
    }

    /**
     * Any exception from reading, parsing or tabulating the DXF falls back to the raw preview.
     */
    internal fun dxfPreview(item: LocalFileItem, rawPreview: () -> String): String = runCatching {
        val document = DxfParser.parse(item.file.readText(Charsets.UTF_8))
        val table = document.toTable()
        buildString {
            appendLine(item.fileName)
            appendLine()
            table.summary.forEach { (key, value) -> appendLine("$key：$value") }
            appendLine()
            appendLine("实体统计")
            // Sorted maps list entity and layer counts in key order, whatever order the parser
            // filled them in.
            document.typeCounts.toSortedMap().forEach { (key, value) -> appendLine("$key：$value") }
            appendLine()
            appendLine("图层统计")
            document.layers.toSortedMap().forEach { (key, value) -> appendLine("$key：$value") }
        }.trimEnd()
    }.getOrElse { rawPreview() }

    /**
     * No file content is read here; only the name and stored size are shown.
     */
    internal fun pdfPreview(item: LocalFileItem): String = buildString {
        appendLine(item.fileName)
        appendLine()
        appendLine("类型：PDF 成果")
        appendLine("大小：${ProjectRepository.formatFileSize(item.sizeBytes)}")
        appendLine("说明：当前 Android 文件页提供 PDF 文件识别和管理，可通过系统文件能力或后续内置 PDF 预览器查看正文。")
    }.trimEnd()

    internal fun pointCloudPreview(item: LocalFileItem, rawPreview: () -> String): String = runCatching {
        val bytes = item.file.readBytes()
        // Files too large to browse directly are parsed with a capped point count.
        val maxDisplayPoints = if (PointCloudToolkit.canBrowseDirectly(item.fileName, bytes.size.toLong())) {
            Int.MAX_VALUE
        } else {
            // Files that cannot be browsed directly pass this cap to the parser instead of no
            // limit.
            200_000
        }
        val points = PointCloudToolkit.parsePointCloudBytes(item.fileName, bytes, maxDisplayPoints)
        val stats = PointCloudToolkit.stats(points)
        buildString {
            appendLine(item.fileName)
            appendLine()
            appendLine("类型：点云文件")
            appendLine("大小：${ProjectRepository.formatFileSize(item.sizeBytes)}")
            // Rows with fewer than two cells are skipped, and cells past the second are ignored.
            stats.table.rows.forEach { row ->
                if (row.size >= 2) appendLine("${row[0]}：${row[1]}")
            }
        }.trimEnd()
    }.getOrElse { rawPreview() }
}
