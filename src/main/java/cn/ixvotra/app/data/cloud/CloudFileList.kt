/*
 * Holds the files that CloudFileJsonParser.parseFileList reads from a "files" array.
 */
package cn.ixvotra.app.data.cloud

data class CloudFileList(
    val files: List<CloudFile>,
)
