/*
 * Wraps the server's /api/files endpoints, passing the caller's token through on every request.
 * JSON replies are turned into CloudFile or CloudFileList by CloudFileJsonParser, while downloads
 * come back as raw bytes. The only state is the injected ApiClient, so the calls do not depend on
 * each other.
 */
package cn.ixvotra.app.data.cloud

import cn.ixvotra.app.data.api.ApiClient

class CloudFileService(private val apiClient: ApiClient = ApiClient()) {
    fun listFiles(token: String): CloudFileList {
        return CloudFileJsonParser.parseFileList(apiClient.get("/api/files", token))
    }

    fun downloadFile(id: Int, token: String): ByteArray {
        return apiClient.download("/api/files/$id/download", token)
    }

    fun uploadFile(
        fileName: String,
        bytes: ByteArray,
        token: String,
        folder: String = "",
        module: String = ""
    ): CloudFile {
        // Sent as multipart with the bytes in a part named "file". is_public is always "false",
        // and folder and module are sent even when they are empty strings.
        val response = apiClient.postMultipart(
            "/api/files/upload",
            mapOf(
                "folder" to folder,
                "module" to module,
                "is_public" to "false"
            ),
            "file",
            fileName,
            bytes,
            token
        )
        return CloudFileJsonParser.parseFile(response)
    }

    fun renameFile(id: Int, filename: String, folder: String, token: String): CloudFile {
        // The JSON body is built by hand, with both values passed through
        // CloudFileJsonParser.quote instead of being inserted raw.
        val response = apiClient.putJson("/api/files/$id", "{\"filename\":${CloudFileJsonParser.quote(filename)},\"folder\":${CloudFileJsonParser.quote(folder)}}", token)
        return CloudFileJsonParser.parseFile(response)
    }

    fun deleteFile(id: Int, token: String): String {
        val response = apiClient.delete("/api/files/$id", token)
        // If the server's message is blank, this fixed confirmation text is returned instead.
        return CloudFileJsonParser.message(response).ifBlank { "已删除云端文件" }
    }
}
