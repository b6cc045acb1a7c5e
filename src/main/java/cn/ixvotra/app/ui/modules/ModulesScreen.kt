package cn.ixvotra.app.ui.modules

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.ixvotra.app.data.auth.AuthJsonParser
import cn.ixvotra.app.data.model.ModuleCatalog
import cn.ixvotra.app.ui.design.ESColors
import java.io.File
import kotlin.io.extension

private val resultExtensions = setOf(
    "pdf", "dxf", "txt", "csv",
    "ply", "obj", "las", "pcd", "stl"
)

private fun shareResultFile(context: Context, file: File, chooserTitle: String = "分享成果") {
    // The authority must match the FileProvider declared for this app, and getUriForFile throws
    // IllegalArgumentException when the file lies outside that provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = file.shareMimeType()
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant the receiving app cannot read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

private fun openResultFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, file.shareMimeType())
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Throws ActivityNotFoundException when no installed app handles this MIME type.
    context.startActivity(intent)
}

// Point-cloud and mesh formats fall back to a generic binary type.
private fun File.shareMimeType(): String = when (extension.lowercase()) {
    "pdf" -> "application/pdf"
    "dxf" -> "application/dxf"
    "txt" -> "text/plain"
    "csv" -> "text/csv"
    "json" -> "application/json"
    else -> "application/octet-stream"
}

private fun userFacingErrorMessage(error: Throwable): String {
    val raw = error.message.orEmpty()
    // Falls back from the parsed message to the raw message, then to the exception's class name.
    return AuthJsonParser.message(raw).ifBlank { raw.ifBlank { error.javaClass.simpleName } }
}

@Composable
fun ModulesScreen(
    category: String? = null,
    onOpenModule: (String) -> Unit,
    onOpenGeneralModule: (String, String) -> Unit = { _, moduleKey -> onOpenModule(moduleKey) },
    onOpenProjectsList: () -> Unit = {}
) {
    // Without a category the results management screen is shown instead of a module list.
    if (category.isNullOrBlank()) {
        ResultsManagementScreen(onOpenGeneralModule)
    } else {
        ModuleListScreen(category, onOpenModule, onOpenProjectsList)
    }
}

@Composable
private fun ResultsModuleCatalogScreen(onOpenModule: (String) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(ESColors.background),
        contentPadding = PaddingValues(16.dp, 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { MobileIntakePanel() }
        ModuleCatalog.groups.forEach { group ->
            item(key = "group-title-${group.key}") { GroupTitle(group) }
            // LazyColumn keys must be unique, so group keys must not repeat; the prefixes keep a
            // group's title and list keys distinct.
            item(key = "group-list-${group.key}") { GroupList(group, onOpenModule) }
        }
    }
}
