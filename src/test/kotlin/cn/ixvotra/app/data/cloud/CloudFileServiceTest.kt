/*
 * Runs one file through upload, list, download, rename and delete against a BackendStub. It
 * registers and logs in with raw ApiClient posts and reads the token with AuthJsonParser. `use`
 * closes the stub even when an assertion fails.
 */
package cn.ixvotra.app.data.cloud

import cn.ixvotra.app.data.api.ApiClient
import cn.ixvotra.app.data.auth.AuthJsonParser
import cn.ixvotra.app.stubs.BackendStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CloudFileServiceTest {
    @Test
    fun uploadListDownloadRenameDelete() = BackendStub.start().use {
        val api = ApiClient()
        // The registration response is ignored; only the login response that follows is parsed.
        api.postJson("/api/auth/register", """{"username":"li","password":"pw"}""")
        val token = AuthJsonParser.parseLogin(api.postJson("/api/auth/login", """{"username":"li","password":"pw"}""")).token
        val service = CloudFileService(api)
        val bytes = "点,X,Y\nP1,1.5,2".toByteArray()
        val uploaded = service.uploadFile("导线.csv", bytes, token, folder = "成果", module = "closed-traverse")
        // The expected size is the UTF-8 byte count of the content, not its character count.
        assertEquals(CloudFile(uploaded.id, "导线.csv", bytes.size.toLong(), "成果", "closed-traverse"), uploaded)
        assertEquals(listOf(uploaded), service.listFiles(token).files)
        assertArrayEquals(bytes, service.downloadFile(uploaded.id, token))
        assertEquals("新.csv", service.renameFile(uploaded.id, "新.csv", "成果", token).filename)
        assertEquals("已删除 新.csv", service.deleteFile(uploaded.id, token))
        // After the delete, the listing is empty again.
        assertEquals(emptyList<CloudFile>(), service.listFiles(token).files)
    }
}
