/*
 * Acts as the result callback for a point-cloud file pick, forwarding the chosen Uri with the
 * context, report action and state holders to ModuleHostCallbacks.importPickedPointCloud.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

class PointCloudPickerCallback(
    @JvmField val context: Context?,
    @JvmField val fileName: MutableState<*>?,
    @JvmField val pointCloudBytes: MutableState<*>?,
    @JvmField val reportAction: Function1<*, *>?,
    @JvmField val plyText: MutableState<*>?,
    @JvmField val statusMessage: MutableState<*>?,
    @JvmField val previewPoints: MutableState<*>?,
    @JvmField val result: MutableState<*>?
) : Function1<Any?, Any?> {

    override fun invoke(uri: Any?): Any? {
        // The uri cast lets null through, and any non-Uri argument throws ClassCastException.
        return ModuleHostCallbacks.importPickedPointCloud(context, fileName, pointCloudBytes, reportAction, plyText, statusMessage, previewPoints, result, uri as Uri?)
    }
}
