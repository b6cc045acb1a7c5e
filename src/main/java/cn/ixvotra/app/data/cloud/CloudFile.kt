package cn.ixvotra.app.data.cloud

/**
 * One file in the user's cloud storage.
 */
data class CloudFile(
    val id: Int,
    val filename: String,
    val fileSize: Long,
    val folder: String,
    val module: String,
)
