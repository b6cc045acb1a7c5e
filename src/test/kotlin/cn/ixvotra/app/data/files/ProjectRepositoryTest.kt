/*
 * Exercises ProjectRepository on the Robolectric application context. The first test takes a
 * project file through save, list, read, rename, trash, restore and permanent delete, checking the
 * local and trash listings after each step. The second saves a TableResult both as a standard
 * project payload and as a PDF, and checks what each contains.
 */
package cn.ixvotra.app.data.files

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.ixvotra.app.data.project.StandardProjectPayloadCodec
import cn.ixvotra.app.domain.model.TableResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {
    private val repository = ProjectRepository(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun saveListReadRenameTrashRestoreDelete() {
        val rows = listOf(mapOf("col0" to "P1", "col1" to "100.5"))
        val json = StandardProjectPayloadCodec.build("adjust", "closed-traverse", rows, mapOf("param_0" to "1"), "2025-03-01T00:00:00Z")
        // The "/" in the project name becomes "_" in the file name.
        val saved = repository.saveProject("导线/一", "closed-traverse", "adjust", json)
        assertEquals("导线_一.json", saved.fileName)
        val listed = repository.listProjects().single()
        // The listed id is the file name without ".json".
        assertEquals(listOf("导线_一", "closed-traverse", "adjust"), listOf(listed.id, listed.module, listed.mainModule))
        // updatedAt comes from the timestamp built into the payload, not from the file.
        assertEquals(Instant.parse("2025-03-01T00:00:00Z"), listed.updatedAt)
        assertEquals(rows, repository.readStandardProject(saved.file)!!.data)

        // A second project, so that a later rename can collide with "其他".
        repository.saveStandardProject("其他", "adjust", "closed-level")
        val local = repository.listLocalFiles().single { it.fileName == "导线_一.json" }
        val renamed = repository.renameLocalFile(local, "闭合导线")
        // Renaming keeps the ".json" extension, and the file stays in the "项目" category.
        assertEquals("闭合导线.json" to "项目", renamed.fileName to renamed.category)
        // Renaming onto an existing name throws with this message instead of overwriting.
        assertEquals("同名文件已存在", runCatching { repository.renameLocalFile(renamed, "其他") }.exceptionOrNull()?.message)

        // Deleting moves the file to the trash and returns the trash item, whose deletedAt must
        // match the listed one.
        val trashed = repository.deleteLocalFile(renamed)
        assertEquals(listOf("其他.json"), repository.listLocalFiles().map { it.fileName })
        val inTrash = repository.listTrashFiles().single()
        assertEquals(listOf("闭合导线.json", "项目"), listOf(inTrash.originalFileName, inTrash.originalCategory))
        assertEquals(trashed.deletedAt, inTrash.deletedAt)
        val restored = repository.restoreTrashFile(inTrash)
        // Restoring puts the file back at its renamed path.
        assertEquals(renamed.file, restored.file)
        assertEquals(emptyList<TrashFileItem>(), repository.listTrashFiles())

        // The item returned by deleteLocalFile can be passed straight to
        // deleteTrashFilePermanently, and that empties the trash without touching "其他.json".
        repository.deleteTrashFilePermanently(repository.deleteLocalFile(restored))
        assertEquals(emptyList<TrashFileItem>(), repository.listTrashFiles())
        assertEquals(listOf("其他.json"), repository.listLocalFiles().map { it.fileName })
    }

    @Test
    fun savesResultAsProjectAndPdf() {
        val result = TableResult("坐标正算", listOf("点", "X", "Y"), listOf(listOf("P1", "10.000", "20.000")), listOf("点数" to "1"))
        val project = repository.saveResultProject("正算", "base-measure", "coord-forward", result)
        val payload = repository.readStandardProject(project.file)!!
        // Header names are dropped, and the cells are keyed col0, col1 and so on by position.
        assertEquals(listOf(mapOf("col0" to "P1", "col1" to "10.000", "col2" to "20.000")), payload.data)
        // The summary pairs are stored as the payload's parameters.
        assertEquals(mapOf("点数" to "1"), payload.parameters)

        val pdf = repository.saveResultPdf("正算", result)
        assertEquals("正算.pdf" to "成果", pdf.fileName to pdf.category)
        // The first five bytes must be the PDF signature.
        assertEquals("%PDF-", pdf.file.readBytes().copyOf(5).toString(Charsets.US_ASCII))
        assertTrue(pdf.sizeBytes > 1000)
    }
}
