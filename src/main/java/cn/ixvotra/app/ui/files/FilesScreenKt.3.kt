package cn.ixvotra.app.ui.files

import cn.ixvotra.app.data.cloud.CloudFile
import cn.ixvotra.app.data.files.LocalFileItem
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.data.project.ProjectPayloadSummary
import java.time.format.DateTimeFormatter

private val POINT_CLOUD_EXTENSIONS = setOf(
    "ply", "obj", "las", "pcd", "stl"
)

// Uses the payload's sub-module when present, otherwise infers it from the file name.
internal fun resolvedProjectModuleKey(summary: ProjectPayloadSummary?, item: LocalFileItem): String {
    // A blank sub-module, or one normalizing to blank, also falls through to file-name inference.
    return summary?.subModule
        ?.takeIf { it.isNotBlank() }
        ?.let { ModuleCatalog.normalizeSubModuleKey(it) }
        .orEmpty()
        .ifBlank { ModuleCatalog.inferSubModuleKeyFromFileName(item.fileName) }
}

private fun LocalFileItem.isPointCloudFile(): Boolean {
    return category == "点云" || file.extension.lowercase() in POINT_CLOUD_EXTENSIONS
}

private fun CloudFile.isPointCloudFile(): Boolean {
    // A name without a dot yields an empty extension, so it never counts as a point cloud.
    return filename.substringAfterLast('.', "").lowercase() in POINT_CLOUD_EXTENSIONS
}

private fun fileDisplayTitle(
    item: LocalFileItem,
    summary: ProjectPayloadSummary?
): String {
    return summary?.subModule
        ?.let { ModuleCatalog.findSubModule(it)?.second?.name }
        .orEmpty()
        .ifBlank { item.fileName.removeSuffix(".json").removeSuffix(".pdf").removeSuffix(".dxf") }
}

private fun localFileSubtitle(
    item: LocalFileItem,
    summary: ProjectPayloadSummary?,
    formatter: DateTimeFormatter
): String {
    // Falls back to the category only when no sub-module name is found; unlike the title, a blank
    // name is kept.
    val moduleName = summary?.subModule
        ?.let { ModuleCatalog.findSubModule(it)?.second?.name }
        ?: item.category
    return "$moduleName · ${formatter.format(item.updatedAt)}"
}
