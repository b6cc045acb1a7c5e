/*
 * Opens one local file in another app. It turns the file into a content URI through the app's
 * FileProvider authority and sends a view intent typed by shareMimeType. If no installed app
 * accepts the intent, it writes a message into status instead.
 */
package cn.ixvotra.app.ui.files

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import cn.ixvotra.app.data.files.LocalFileItem

/** 用其他应用打开本地文件 */
internal class OpenLocalItemClick(
    private val scope: LazyItemScope,
    private val context: Context,
    private val item: LocalFileItem,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", item.file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, shareMimeType(item.file))
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            status.value = "没有可打开 ${item.fileName} 的应用"
        }
    }
}
