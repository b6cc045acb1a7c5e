package cn.ixvotra.app.data.cloud

import org.json.JSONObject

/**
 * Reads `{"files":[…]}` lists and single file objects with id, filename, file_size, folder and
 * module.
 */
object CloudFileJsonParser {
    fun parseFileList(json: String): CloudFileList {
        val files = JSONObject(json).getJSONArray("files")
        return CloudFileList(List(files.length()) { index -> file(files.getJSONObject(index)) })
    }

    fun parseFile(json: String): CloudFile = file(JSONObject(json))

    fun quote(value: String): String = JSONObject.quote(value)

    /** The `message` (or `detail`) text; "" when absent or when json is no object. */
    fun message(json: String): String = runCatching {
        val root = JSONObject(json)
        root.optString("message").ifBlank { root.optString("detail") }
    }.getOrDefault("")

    private fun file(item: JSONObject) = CloudFile(
        id = item.getInt("id"),
        filename = item.optString("filename"),
        fileSize = item.optLong("file_size"),
        folder = item.optString("folder"),
        module = item.optString("module"),
    )
}
