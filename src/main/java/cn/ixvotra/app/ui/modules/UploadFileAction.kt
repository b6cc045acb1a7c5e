/*
 * Wraps uploadResultFile as a callback on LocalFileItem. It binds the auth and cloud services, the
 * main-thread handler, and the dialog, loading, status and progress states once.
 */
package cn.ixvotra.app.ui.modules

import android.os.Handler
import androidx.compose.runtime.MutableState
import cn.ixvotra.app.data.auth.AuthService
import cn.ixvotra.app.data.cloud.CloudFileService
import cn.ixvotra.app.data.files.LocalFileItem

internal class UploadFileAction(
    private val authService: AuthService,
    private val dialogMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val progressMessage: MutableState<String>,
    private val mainHandler: Handler,
    private val cloudService: CloudFileService
) : (LocalFileItem) -> Unit {
    /**
     * Passes each bound value in the order uploadResultFile takes them, with the file last.
     */
    override fun invoke(file: LocalFileItem) {
        uploadResultFile(
            authService,
            dialogMessage,
            loading,
            statusMessage,
            progressMessage,
            mainHandler,
            cloudService,
            file
        )
    }
}
