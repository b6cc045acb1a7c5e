/*
 * Describes a trashed file: its former name and category, size, deletion time and current file.
 */
package cn.ixvotra.app.data.files

import java.io.File
import java.time.Instant

data class TrashFileItem(
    val id: String,
    val fileName: String,
    val originalFileName: String,
    val originalCategory: String,
    val sizeBytes: Long,
    val deletedAt: Instant,
    val file: File,
)
