/*
 * Holds a project file's id, name, modules, update time and disk location.
 */
package cn.ixvotra.app.data.files

import java.io.File
import java.time.Instant

data class ProjectItem(
    val id: String,
    val fileName: String,
    val module: String,
    val mainModule: String,
    val updatedAt: Instant,
    val file: File,
)
