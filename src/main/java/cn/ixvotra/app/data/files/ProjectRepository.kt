/*
 * Stores the app's files in four folders under the app's private files directory: projects, point
 * clouds, exports and trash. Save methods clean the caller's name, choose a folder (fixed, or
 * picked from the extension), write the data, and return an item built from the file on disk.
 * Listing methods rebuild their items from the directory contents on every call. Project items
 * take their modules and time from the JSON summary and fall back to the file's modification time.
 * Deleting moves a file into trash and writes a JSON sidecar recording where it came from;
 * restoring or purging it removes that sidecar.
 */
package cn.ixvotra.app.data.files

import android.content.Context
import cn.ixvotra.app.data.project.ProjectPayloadSummary
import cn.ixvotra.app.data.project.StandardProjectPayload
import cn.ixvotra.app.data.project.StandardProjectPayloadCodec
import cn.ixvotra.app.data.project.TableResultProjectMapper
import cn.ixvotra.app.domain.model.TableResult
import cn.ixvotra.app.export.pdf.PdfTableExporter
import java.io.File
import java.time.Instant
import java.util.UUID

class ProjectRepository(context: Context) {
    /**
     * Each folder is created at construction so that later listFiles calls normally find a
     * directory; the mkdirs result is not checked.
     */
    private val projectDir = File(context.filesDir, "projects").apply { mkdirs() }
    private val pointCloudDir = File(context.filesDir, "pointcloud").apply { mkdirs() }
    private val exportDir = File(context.filesDir, "exports").apply { mkdirs() }
    private val trashDir = File(context.filesDir, "trash").apply { mkdirs() }

    fun saveProject(fileName: String, module: String, mainModule: String, json: String): ProjectItem {
        // A name that cleans to blank gets a random UUID. An existing project with the same name
        // is overwritten rather than given a suffix.
        val safeName = sanitizeFileName(fileName).ifBlank { UUID.randomUUID().toString() }
        val file = File(projectDir, "$safeName.json")
        file.writeText(json, Charsets.UTF_8)
        // The time comes from the file's modification time after the write, whereas listProjects
        // prefers the savedAt value stored in the payload.
        return ProjectItem(file.nameWithoutExtension, file.name, module, mainModule, Instant.ofEpochMilli(file.lastModified()), file)
    }

    fun saveStandardProject(
        fileName: String,
        mainModule: String,
        subModule: String,
        data: List<Map<String, String>> = emptyList(),
        parameters: Map<String, String> = emptyMap()
    ): ProjectItem {
        // The sub-module becomes the item's module and the main module its mainModule when this
        // JSON is handed to saveProject.
        val json = StandardProjectPayloadCodec.build(
            mainModule = mainModule,
            subModule = subModule,
            data = data,
            parameters = parameters
        )
        return saveProject(fileName, subModule, mainModule, json)
    }

    /**
     * The mapper flattens a TableResult into row maps and parameters, so a result project is
     * stored in the same standard payload format as any other project.
     */
    fun saveResultProject(
        fileName: String,
        mainModule: String,
        subModule: String,
        result: TableResult
    ): ProjectItem = saveStandardProject(
        fileName = fileName,
        mainModule = mainModule,
        subModule = subModule,
        data = TableResultProjectMapper.dataRows(result),
        parameters = TableResultProjectMapper.parameters(result)
    )

    /**
     * Any exception from reading or parsing, including a missing file, gives null instead of
     * propagating.
     */
    fun readStandardProject(file: File): StandardProjectPayload? {
        return runCatching { StandardProjectPayloadCodec.parse(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    fun readProjectSummary(file: File): ProjectPayloadSummary? {
        return runCatching { StandardProjectPayloadCodec.summary(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Matches the exact name, extension included, among regular files directly in the folder.
     * Returns null when there is no match or the folder can't be listed.
     */
    fun findProjectFile(fileName: String): File? {
        return projectDir.listFiles { file -> file.isFile && file.name == fileName }?.firstOrNull()
    }

    fun findPointCloudFile(fileName: String): File? {
        return pointCloudDir.listFiles { file -> file.isFile && file.name == fileName }?.firstOrNull()
    }

    fun listProjects(): List<ProjectItem> {
        // The extension check is case-sensitive, so "a.JSON" is not listed here, although
        // listLocalFiles shows it.
        return projectDir.listFiles { file -> file.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.map {
                // A file whose summary can't be read is still listed, with empty module fields.
                val summary = readProjectSummary(it)
                // updatedAt is the summary's savedAt parsed as an ISO-8601 instant. A missing or
                // unparsable value falls back to the file's modification time.
                ProjectItem(
                    id = it.nameWithoutExtension,
                    fileName = it.name,
                    module = summary?.subModule.orEmpty(),
                    mainModule = summary?.mainModule.orEmpty(),
                    updatedAt = summary?.savedAt
                        ?.let { savedAt -> runCatching { Instant.parse(savedAt) }.getOrNull() }
                        ?: Instant.ofEpochMilli(it.lastModified()),
                    file = it
                )
            }
            ?: emptyList()
    }

    fun pointCloudDirectory(): File = pointCloudDir

    fun exportDirectory(): File = exportDir

    /**
     * The projects folder contributes every regular file whatever its extension. The other two
     * folders are filtered by their lowercased extension sets, so "SCAN.PLY" is listed but
     * "notes.md" in exports is not. The merged list is ordered newest first.
     */
    fun listLocalFiles(): List<LocalFileItem> {
        val projects = projectDir.listFiles()
            ?.filter { it.isFile }
            ?.map { it.toLocalFileItem(category = "项目") }
            ?: emptyList()
        val pointClouds = pointCloudDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in pointCloudExtensions }
            ?.map { it.toLocalFileItem(category = "点云") }
            ?: emptyList()
        val exports = exportDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in exportExtensions }
            ?.map { it.toLocalFileItem(category = "成果") }
            ?: emptyList()
        return (projects + pointClouds + exports).sortedByDescending { it.updatedAt }
    }

    fun listPointCloudFiles(): List<LocalFileItem> {
        return pointCloudDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in pointCloudExtensions }
            ?.map { it.toLocalFileItem(category = "点云") }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()
    }

    fun listTrashFiles(): List<TrashFileItem> {
        // Metadata sidecars sit in the same folder and are skipped so they are never listed as
        // deleted files. A name with the sidecar suffix is a sidecar only while the file it
        // describes is there, so a trashed "x.trash.json" is still listed.
        return trashDir.listFiles()
            ?.filter { it.isFile && !(it.name.endsWith(TRASH_META_SUFFIX) && File(trashDir, it.name.removeSuffix(TRASH_META_SUFFIX)).isFile) }
            ?.map { file ->
                val metaFile = File(trashDir, file.name + TRASH_META_SUFFIX)
                val metadata = TrashMetadataCodec.decode(
                    if (metaFile.exists()) metaFile.readText(Charsets.UTF_8) else ""
                )
                // Blank sidecar fields fall back to the trash file's own name, a category guessed
                // from its extension, and its modification time.
                TrashFileItem(
                    id = file.absolutePath,
                    fileName = file.name,
                    originalFileName = metadata.originalFileName.ifBlank { file.name },
                    originalCategory = metadata.originalCategory.ifBlank { categoryForFileName(file.name) },
                    sizeBytes = file.length(),
                    deletedAt = metadata.deletedAt.takeIf { it.isNotBlank() }
                        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                        ?: Instant.ofEpochMilli(file.lastModified()),
                    file = file
                )
            }
            ?.sortedByDescending { it.deletedAt }
            ?: emptyList()
    }

    /**
     * The old extension is kept when the new name has none. For example, renaming "scan.ply" to
     * "site A" gives "site A.ply", while "site A.txt" is used as typed.
     */
    fun renameLocalFile(item: LocalFileItem, newName: String): LocalFileItem {
        var safeName = sanitizeFileName(newName)
        if (safeName.isBlank()) throw IllegalStateException("文件名不能为空")
        val extension = item.file.extension
        val hasExtension = safeName.substringAfterLast('.', "").isNotBlank()
        if (!hasExtension && extension.isNotBlank()) {
            safeName = "$safeName.$extension"
        }
        val target = File(item.file.parentFile ?: throw IllegalStateException("文件目录无效"), safeName)
        val parentPath = (item.file.parentFile ?: throw IllegalStateException("文件目录无效")).canonicalPath
        // The target is rejected unless its canonical path begins with the current folder's
        // canonical path.
        if (!target.canonicalPath.startsWith(parentPath)) {
            throw IllegalArgumentException("文件名无效")
        }
        // A different file already holding the target name causes a rejection, so a rename never
        // replaces another file.
        if (target.exists() && target.canonicalPath != item.file.canonicalPath) {
            throw IllegalArgumentException("同名文件已存在")
        }
        // When the target is the same file, renameTo is skipped and a fresh item is still
        // returned, keeping the old category.
        if (target.canonicalPath != item.file.canonicalPath && !item.file.renameTo(target)) {
            throw IllegalArgumentException("重命名失败")
        }
        return target.toLocalFileItem(item.category)
    }

    /**
     * The file is moved, not copied. Its trash name is chosen against everything already in trash,
     * so neither the file nor its sidecar name collides.
     */
    fun deleteLocalFile(item: LocalFileItem): TrashFileItem {
        if (!item.file.exists()) throw IllegalArgumentException("文件不存在")
        val trashName = uniqueTrashName(item.fileName)
        val trashFile = File(trashDir, trashName)
        if (!item.file.renameTo(trashFile)) {
            throw IllegalArgumentException("移入回收站失败")
        }
        // One instant is captured so that the sidecar and the returned item record the same
        // deletion time.
        val deletedAt = Instant.now()
        // The sidecar is written only after the move succeeds. If this write throws, the file
        // stays in trash without metadata, and listTrashFiles then uses its fallbacks.
        File(trashDir, trashFile.name + TRASH_META_SUFFIX).writeText(
            TrashMetadataCodec.encode(
                TrashMetadata(
                    originalFileName = item.fileName,
                    originalCategory = item.category,
                    deletedAt = deletedAt.toString()
                )
            ),
            Charsets.UTF_8
        )
        return TrashFileItem(
            id = trashFile.absolutePath,
            fileName = trashFile.name,
            originalFileName = item.fileName,
            originalCategory = item.category,
            sizeBytes = trashFile.length(),
            deletedAt = deletedAt,
            file = trashFile
        )
    }

    /**
     * The destination comes from the original name's extension, not the stored category. A ".json"
     * file returns to projects, and an unknown extension goes to exports.
     */
    fun restoreTrashFile(item: TrashFileItem): LocalFileItem {
        if (!item.file.exists()) throw IllegalArgumentException("回收站文件不存在")
        val safeName = sanitizeFileName(item.originalFileName).ifBlank { item.file.name }
        val targetDir = targetDirectoryFor(safeName)
        // uniqueFile keeps a restore from replacing a file that has since taken the original name.
        val restoredFile = uniqueFile(targetDir, safeName)
        if (!item.file.renameTo(restoredFile)) {
            throw IllegalArgumentException("还原失败")
        }
        // The sidecar is found by the trash name, not the original name, and whether the delete
        // succeeds is not checked.
        File(trashDir, item.file.name + TRASH_META_SUFFIX).delete()
        return restoredFile.toLocalFileItem(categoryFor(targetDir))
    }

    fun deleteTrashFilePermanently(item: TrashFileItem) {
        if (!item.file.exists()) throw IllegalArgumentException("回收站文件不存在")
        if (!item.file.delete()) {
            throw IllegalArgumentException("彻底删除失败")
        }
        File(trashDir, item.file.name + TRASH_META_SUFFIX).delete()
    }

    /**
     * File types outside the preview set return a short placeholder message naming the file
     * instead of content.
     */
    fun previewLocalText(item: LocalFileItem, maxBytes: Int = 16 * 1024): String {
        val extension = item.file.extension.lowercase()
        if (extension !in previewTextExtensions) {
            return "${item.fileName}\n\n该类型文件可在对应模块中打开查看。"
        }
        // Reads at most maxBytes from the start of the file
        val bytes = item.file.inputStream().use { input ->
            val buffer = ByteArray(maxBytes)
            // read returns -1 for an empty file; coercing that to 0 turns the copy into an empty
            // array.
            val read = input.read(buffer).coerceAtLeast(0)
            buffer.copyOf(read)
        }
        // Truncation is judged by the file length. A 20,000-byte file with the default 16,384
        // limit gets a note reading 16.0 KB.
        val suffix = if (item.file.length() > maxBytes) {
            "\n\n... 已截断，仅显示前 ${formatFileSize(maxBytes.toLong())}"
        } else {
            ""
        }
        return String(bytes, Charsets.UTF_8) + suffix
    }

    /**
     * The file always goes to the point cloud folder whatever its extension, replacing any file
     * with the same name.
     */
    fun importPointCloud(fileName: String, bytes: ByteArray): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "point_cloud_${System.currentTimeMillis()}.ply" }
        val file = File(pointCloudDir, safeName)
        file.writeBytes(bytes)
        return file.toLocalFileItem(category = "点云")
    }

    /**
     * Looks only in the folder the extension maps to, which is the same folder saveIncomingFile
     * would write to.
     */
    fun hasLocalFileName(fileName: String): Boolean {
        val safeName = sanitizeFileName(fileName)
        if (safeName.isBlank()) return false
        return File(targetDirectoryFor(safeName), safeName).exists()
    }

    fun saveIncomingFile(fileName: String, bytes: ByteArray, overwrite: Boolean): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "incoming_${System.currentTimeMillis()}.dat" }
        val targetDir = targetDirectoryFor(safeName)
        val category = categoryFor(targetDir)
        // With overwrite false, a clash gets a numbered name such as "a_1.csv"; with overwrite
        // true, the existing file is replaced.
        val target = if (overwrite) File(targetDir, safeName) else uniqueFile(targetDir, safeName)
        target.writeBytes(bytes)
        return target.toLocalFileItem(category = category)
    }

    /**
     * Always goes through uniqueFile, so a download never replaces an existing file.
     */
    fun saveCloudDownload(fileName: String, bytes: ByteArray): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "cloud_${System.currentTimeMillis()}.dat" }
        val targetDir = targetDirectoryFor(safeName)
        val category = categoryFor(targetDir)
        val target = uniqueFile(targetDir, safeName)
        target.writeBytes(bytes)
        return target.toLocalFileItem(category = category)
    }

    fun savePointCloudText(fileName: String, content: String): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "scan_${System.currentTimeMillis()}.ply" }
        // ".ply" is added only when there is no extension at all. "scan.xyz" is kept as is and
        // written here, even though the listings skip it.
        val normalizedName = if (safeName.substringAfterLast('.', "").isBlank()) "$safeName.ply" else safeName
        val file = File(pointCloudDir, normalizedName)
        file.writeText(content, Charsets.UTF_8)
        return file.toLocalFileItem(category = "点云")
    }

    fun saveExportText(fileName: String, content: String): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "export_${System.currentTimeMillis()}.txt" }
        val file = File(exportDir, safeName)
        file.writeText(content, Charsets.UTF_8)
        return file.toLocalFileItem(category = "成果")
    }

    fun saveResultPdf(fileName: String, result: TableResult): LocalFileItem {
        val safeName = sanitizeFileName(fileName).ifBlank { "export_${System.currentTimeMillis()}.pdf" }
        // The check ignores case, so "Report.PDF" is kept and "Report" becomes "Report.pdf".
        val normalizedName = if (safeName.endsWith(".pdf", ignoreCase = true)) safeName else "$safeName.pdf"
        val file = File(exportDir, normalizedName)
        PdfTableExporter.write(result, file)
        return file.toLocalFileItem(category = "成果")
    }

    /**
     * The id is the absolute path; size and modification time are read at the moment of the call.
     */
    private fun File.toLocalFileItem(category: String): LocalFileItem {
        return LocalFileItem(
            id = absolutePath,
            fileName = name,
            category = category,
            sizeBytes = length(),
            updatedAt = Instant.ofEpochMilli(lastModified()),
            file = this
        )
    }

    /**
     * Takes a snapshot of every name in trash, sidecars included, and passes it to the overload
     * that works only on names.
     */
    private fun uniqueTrashName(originalName: String): String {
        val existingNames = trashDir.listFiles()?.map { it.name }?.toSet() ?: emptySet()
        return uniqueTrashName(originalName, existingNames)
    }

    /**
     * The extensions map to projects, point clouds or exports; any other extension, or none, falls
     * back to exports.
     */
    private fun targetDirectoryFor(fileName: String): File {
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "json" -> projectDir
            in pointCloudExtensions -> pointCloudDir
            in exportExtensions -> exportDir
            else -> exportDir
        }
    }

    /**
     * The folder is compared by File path equality. Any folder other than projects or point
     * clouds, trash included, maps to the export category.
     */
    private fun categoryFor(directory: File): String {
        return when (directory) {
            projectDir -> "项目"
            pointCloudDir -> "点云"
            else -> "成果"
        }
    }

    /**
     * With "a.csv", "a.csv" and "a_1.csv" present, the loop returns "a_2.csv". "data" becomes
     * "data_1", and ".hidden" splits into an empty base and yields "_1.hidden".
     */
    private fun uniqueFile(directory: File, fileName: String): File {
        val base = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "")
        var candidate = File(directory, fileName)
        var index = 1
        while (candidate.exists()) {
            val suffix = if (extension.isBlank()) "_$index" else "_$index.$extension"
            candidate = File(directory, "$base$suffix")
            index += 1
        }
        return candidate
    }

    companion object {
        /**
         * The sets hold lowercase values, and callers lowercase extensions before looking them up.
         */
        private val pointCloudExtensions = setOf("ply", "obj", "las", "stl", "pcd")
        private val exportExtensions = setOf("csv", "txt", "dxf", "pdf")
        private val previewTextExtensions = setOf("json", "csv", "txt", "dxf", "ply", "obj")
        /**
         * A sidecar's name is the trash file's name plus this suffix, so "a.csv" has the sidecar
         * "a.csv.trash.json".
         */
        private const val TRASH_META_SUFFIX = ".trash.json"

        /**
         * Replaces path separators and the reserved characters with "_", replaces each "..",
         * trims, and keeps the first 80 characters. For example, "../x:y" becomes ".._x_y" and
         * then "__x_y".
         */
        fun sanitizeFileName(raw: String): String = raw
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace("..", "_")
            .trim()
            .take(80)

        /**
         * The thresholds are powers of 1024: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
         * String.format uses the default locale, so the decimal separator can differ between
         * devices.
         */
        fun formatFileSize(sizeBytes: Long): String = when {
            sizeBytes >= 1024 * 1024 -> String.format("%.1f MB", sizeBytes / 1024.0 / 1024.0)
            sizeBytes >= 1024 -> String.format("%.1f KB", sizeBytes / 1024.0)
            else -> "$sizeBytes B"
        }

        /**
         * The name is cleaned before its extension is read. listTrashFiles uses this when a
         * sidecar has no category.
         */
        internal fun categoryForFileName(fileName: String): String {
            return when (sanitizeFileName(fileName).substringAfterLast('.', "").lowercase()) {
                "json" -> "项目"
                in pointCloudExtensions -> "点云"
                else -> "成果"
            }
        }

        /**
         * A name is free only when both it and its sidecar name are absent. With {"a.csv",
         * "a.csv.trash.json"}, "a.csv" becomes "a_1.csv". The loop ends because the set is finite.
         */
        internal fun uniqueTrashName(originalName: String, existingNames: Set<String>): String {
            val safeName = sanitizeFileName(originalName).ifBlank { "trash_${System.currentTimeMillis()}.dat" }
            if (safeName !in existingNames && "$safeName$TRASH_META_SUFFIX" !in existingNames) return safeName
            val base = safeName.substringBeforeLast('.', safeName)
            val extension = safeName.substringAfterLast('.', "")
            var index = 1
            while (true) {
                val candidate = if (extension.isBlank()) "${base}_$index" else "${base}_$index.$extension"
                if (candidate !in existingNames && "$candidate$TRASH_META_SUFFIX" !in existingNames) return candidate
                index += 1
            }
        }
    }
}
