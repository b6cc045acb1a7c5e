/*
 * Describes one local file; the sync matcher compares its fileName and sizeBytes.
 */
package cn.ixvotra.app.data.files

import java.io.File
import java.time.Instant

data class LocalFileItem(
    val id: String,
    val fileName: String,
    val category: String,
    val sizeBytes: Long,
    val updatedAt: Instant,
    val file: File
)
