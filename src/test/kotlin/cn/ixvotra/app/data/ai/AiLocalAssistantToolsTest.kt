/*
 * Checks AiLocalAssistantTools on free-text questions, on importing files by extension, on turning
 * recognized text into table rows and on saving those rows as projects. The tools and a
 * ProjectRepository share the application context, so projects saved through the repository are
 * the ones the tools search and the ones import name clashes are checked against. Results are
 * compared as AiPendingAction values, whose rows map column keys col0, col1 and so on to cell
 * text.
 */
package cn.ixvotra.app.data.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.files.ProjectRepository
import cn.ixvotra.app.data.project.StandardProjectPayloadCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiLocalAssistantToolsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tools = AiLocalAssistantTools(context)
    private val repository = ProjectRepository(context)

    @Test
    fun answersFileAndHelpQuestions() {
        // A question that matches neither a file nor a module yields null.
        assertNull(tools.answer("今天天气如何"))
        repository.saveStandardProject("环线", "adjust", "closed-traverse", listOf(mapOf("col0" to "A")))
        val files = tools.answer("查找 环线")!!
        // The pending action carries the file name with .json added, the sub-module key and that
        // module's display name.
        assertEquals(AiPendingAction.OpenProject("环线.json", "closed-traverse", "闭合导线"), files.pendingAction)
        assertEquals(AiPendingAction.OpenModule("closed-level", "闭合水准"), tools.answer("闭合水准怎么用")!!.pendingAction)
    }

    @Test
    fun importsFilesByKind() {
        val json = StandardProjectPayloadCodec.build("curve", "jd-full-layout", emptyList(), mapOf("param_0" to "20"))
        repository.saveProject("线路", "jd-full", "curve", json)
        // a taken name is not overwritten
        assertEquals(
            AiPendingAction.OpenProject("线路_1.json", "jd-full", "交点法全线测设"),
            tools.importFile("线路.json", json.toByteArray()).pendingAction
        )
        // A .ply file leads to the point-cloud action whatever its bytes, and a .jpg gives no
        // pending action.
        assertEquals(AiPendingAction.OpenPointCloud("scan.ply"), tools.importFile("scan.ply", "ply".toByteArray()).pendingAction)
        assertNull(tools.importFile("photo.jpg", ByteArray(3)).pendingAction)
        // The CSV header line is not among the rows, and each data line becomes a map in column
        // order.
        val table = tools.importFile("水准.csv", "点名,高程,高差,距离\nBM1,50.000,0,0\nA,0,1.234,120.5".toByteArray()).pendingAction
        assertEquals(
            listOf(mapOf("col0" to "BM1", "col1" to "50.000", "col2" to "0", "col3" to "0"), mapOf("col0" to "A", "col1" to "0", "col2" to "1.234", "col3" to "120.5")),
            (table as AiPendingAction.ImportRecognizedTable).rows
        )
        assertEquals("closed-level", table.moduleKey)
    }

    @Test
    fun recognizedTextIsSavedAsProject() {
        val result = tools.importRecognizedText("外业.png", "BM1 50.000\nA 0 1.234 120.5", "closed-level")
        val action = result.pendingAction as AiPendingAction.ImportRecognizedTable
        val open = tools.saveRecognizedTable(action)
        // The saved file name joins the image's base name and the module's display name.
        assertEquals(AiPendingAction.OpenProject("外业_闭合水准.json", "closed-level", "闭合水准"), open)
        val saved = repository.readStandardProject(repository.findProjectFile(open.fileName)!!)!!
        assertEquals(listOf("adjust", "closed-level", "BM1", "1.234"), listOf(saved.mainModule, saved.subModule, saved.data[0]["col0"], saved.data[1]["col2"]))
    }

    @Test
    fun jdRowTakesCoordinatesNotTheJdNumber() {
        // Each whitespace-separated token fills the next column, so col0 keeps JD1 and the
        // coordinates land in col2 and col3.
        val rows = (tools.importRecognizedText("jd.png", "JD1 K0+100 3000.5 4000.2 500", "jd-full").pendingAction as AiPendingAction.ImportRecognizedTable).rows
        assertEquals(listOf("JD1", "K0+100", "3000.5", "4000.2", "500"), listOf("col0", "col1", "col2", "col3", "col4").map { rows[0][it] })
    }

    private fun jdRows(text: String) = (tools.importRecognizedText("jd.png", text, "jd-full").pendingAction as AiPendingAction.ImportRecognizedTable).rows

    @Test
    fun radiusIsTheNumberAfterItsLabelNotTheLsValue() {
        // With labels present, R's value 500 goes to col4 and Ls's value 100 goes to col5, instead
        // of numbers being taken by position.
        assertEquals(listOf("500", "100"), listOf("col4", "col5").map { jdRows("JD1 K0+100 X 3000.5 Y 4000.2 R 500 Ls 100")[0][it] })
    }

    @Test
    fun northingAndEastingOnOneLineStayApart() {
        // Tokens spread over three lines still form one row, with the N value in col2 and the E
        // value in col3.
        assertEquals(listOf("K0+100", "3000.5", "4000.2"), listOf("col1", "col2", "col3").map { jdRows("JD1\nK0+100\nN 3000.5 E 4000.2")[0][it] })
    }

    @Test
    fun genericRowKeepsTheStationWhole() {
        assertEquals(mapOf("col0" to "P1", "col1" to "K0+100", "col2" to "3000.5", "col3" to "4000.2"), jdRows("P1 K0+100 3000.5 4000.2")[0])
    }
}
