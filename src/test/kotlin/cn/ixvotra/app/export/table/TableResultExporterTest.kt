/*
 * Checks both outputs TableResultExporter builds from one fixed TableResult. One is CSV text with
 * quoting, extra sections and a summary block. The other is DXF text that DxfParser must read back
 * to the same points under more than one default locale.
 */
package cn.ixvotra.app.export.table

import cn.ixvotra.app.domain.dxf.DxfParser
import cn.ixvotra.app.domain.model.GraphPoint
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.domain.model.TableSection
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class TableResultExporterTest {
    private val result = TableResult(
        "成果", listOf("点名", "备注"), listOf(listOf("P1", "a,b"), listOf("P2", "say \"hi\"")),
        summary = listOf("总数" to "2"),
        points = listOf(GraphPoint("P1", 1.5, 2.25, "known", group = "KZ"), GraphPoint("", 3.0, 4.0, "calculated")),
        sections = listOf(TableSection("断面", listOf("k"), listOf(listOf("v")))),
    )

    @Test
    fun csvQuotesAndAppendsSectionsAndSummary() {
        // A field holding a comma or a quote is wrapped in quotes, with inner quotes doubled. A
        // blank line comes before each section and before the summary block.
        assertEquals(
            "成果\n点名,备注\nP1,\"a,b\"\nP2,\"say \"\"hi\"\"\"\n\n断面\nk\nv\n\n摘要,值\n总数,2\n",
            TableResultExporter.toCsv(result),
        )
    }

    @Test
    fun dxfPointsReadBackInAnyLocale() {
        val default = Locale.getDefault()
        try {
            // The German locale uses a comma as its decimal separator, so locale-formatted
            // coordinates would not read back. The finally block restores the JVM default for
            // later tests.
            for (locale in listOf(Locale.ROOT, Locale.GERMANY)) {
                Locale.setDefault(locale)
                val doc = DxfParser.parse(TableResultExporter.toDxf(result))
                // Named points get a TEXT label too; the layer is the group, else the type.
                assertEquals(listOf("POINT", "TEXT", "POINT"), doc.entities.map { it.type.name })
                assertEquals(listOf("KZ", "KZ", "calculated"), doc.entities.map { it.layer })
                assertEquals(listOf(1.5 to 2.25, 1.5 to 2.25, 3.0 to 4.0), doc.entities.map { it.start })
            }
        } finally {
            Locale.setDefault(default)
        }
    }
}
