/*
 * Renders a TableResult into a PDF file of one or more pages: the title, the summary lines, then
 * each block from contentBlocks drawn as a grid with a shaded header row. The local functions
 * share a running y cursor, the current page and the current canvas. Before drawing, each step
 * checks the remaining space so nothing passes the bottom margin, and a page break resets y to the
 * top margin. After the last block the open page is finished, and the document is written to the
 * file and closed even if writing throws.
 */
package cn.ixvotra.app.export.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import cn.ixvotra.app.domain.model.TableResult
import java.io.File
import java.io.FileOutputStream

object PdfTableExporter {
    const val engine = "android.graphics.pdf.PdfDocument"

    fun write(result: TableResult, file: File) {
        file.parentFile?.mkdirs()
        val pdf = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842
        val margin = 40f
        // Pages are started with the same size each time, and y is the text baseline, so the
        // title's baseline sits at the top margin.
        var page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
        var canvas = page.canvas
        var y = margin

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 41, 59)
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(15, 23, 42)
            textSize = 9f
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(203, 213, 225)
            strokeWidth = 0.7f
            style = Paint.Style.STROKE
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(241, 245, 249)
            style = Paint.Style.FILL
        }

        // The canvas variable is captured by reference, so drawHeaderRow and later draws pick up
        // the new page's canvas after this reassignment.
        fun newPage() {
            pdf.finishPage(page)
            page = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
            canvas = page.canvas
            y = margin
        }

        // The bottom limit is 842 - 40 = 802; at y = 790 a 16-unit line needs 806, so a new page
        // is started first.
        fun ensureSpace(height: Float) {
            if (y + height > pageHeight - margin) newPage()
        }

        canvas.drawText(result.title, margin, y, titlePaint)
        y += 26f

        result.summary.forEach { (key, value) ->
            ensureSpace(16f)
            canvas.drawText("$key: $value", margin, y, textPaint)
            y += 14f
        }
        if (result.summary.isNotEmpty()) y += 8f

        contentBlocks(result).forEach { block ->
            ensureSpace(24f)
            canvas.drawText(block.title, margin, y, headerPaint)
            y += 14f
            val tableWidth = pageWidth - margin * 2
            // The count is clamped to at least 1 so the division cannot be by zero; a block
            // without columns draws one empty full-width cell.
            val columnCount = block.columns.size.coerceAtLeast(1)
            // Example: 515 units of table width with 5 columns gives cells 103 units wide.
            val columnWidth = tableWidth / columnCount

            fun drawHeaderRow() {
                ensureSpace(18f)
                drawRow(canvas, margin, tableWidth, linePaint, columnCount, columnWidth, block.columns, y, 18f, headerPaint, fillPaint)
                y += 18f
            }

            drawHeaderRow()
            block.rows.forEach { row ->
                // A table that overflows continues on a new page with its title marked as continued and its header repeated
                if (y + 16f > pageHeight - margin) {
                    newPage()
                    canvas.drawText("${block.title}（续）", margin, y, headerPaint)
                    y += 14f
                    drawHeaderRow()
                }
                drawRow(canvas, margin, tableWidth, linePaint, columnCount, columnWidth, row, y, 16f, textPaint)
                y += 16f
            }
            y += 10f
        }

        pdf.finishPage(page)
        try {
            FileOutputStream(file).use { output -> pdf.writeTo(output) }
        } finally {
            pdf.close()
        }
    }

    /**
     * Sections come first and the result's own table comes last, which is the reverse of the CSV
     * and text exports.
     */
    fun contentBlocks(result: TableResult): List<PdfBlock> =
        result.sections.map { PdfBlock(it.title, it.columns, it.rows) } +
            PdfBlock(result.title, result.columns, result.rows)

    private fun drawRow(
        canvas: Canvas,
        x: Float,
        width: Float,
        linePaint: Paint,
        columnCount: Int,
        columnWidth: Float,
        values: List<String>,
        top: Float,
        height: Float,
        textPaint: Paint,
        fillPaint: Paint? = null
    ) {
        // The fill is drawn before the outline so that the fill does not cover the border.
        fillPaint?.let { canvas.drawRect(x, top, x + width, top + height, it) }
        canvas.drawRect(x, top, x + width, top + height, linePaint)
        for (col in 1 until columnCount) {
            val lineX = x + col * columnWidth
            canvas.drawLine(lineX, top, lineX, top + height, linePaint)
        }
        // The baseline sits 5 units above the row's bottom edge; a 16-high row at top 100 puts
        // text at 111.
        val baseline = top + height - 5f
        for (col in 0 until columnCount) {
            // A missing cell prints as empty, and values beyond columnCount are never drawn.
            val value = values.getOrNull(col).orEmpty()
            canvas.drawText(takePdfText(value), x + col * columnWidth + 4f, baseline, textPaint)
        }
    }

    // Truncates cell text so it fits its column, marking the cut with "..."
    private fun takePdfText(text: String, max: Int = 28): String =
        text.take(max) + if (text.length > max) "..." else ""

    /**
     * One titled table as drawn by write, with column headers and rows of cell strings.
     */
    data class PdfBlock(
        val title: String,
        val columns: List<String>,
        val rows: List<List<String>>
    )
}
