package cn.ixvotra.app.data.files

/**
 * Where a trashed file came from; deletedAt is an Instant's text. Blank fields mean unknown.
 */
data class TrashMetadata(
    val originalFileName: String,
    val originalCategory: String,
    val deletedAt: String,
)
