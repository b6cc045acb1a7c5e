package cn.ixvotra.app.ui.module

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Each call reuses the same captured Context and states, and only the Uri differs between calls.
 */
class PointCloudPickerCallback(
    @JvmField val `f$0`: Context?,
    @JvmField val `f$1`: MutableState<*>?,
    @JvmField val `f$2`: MutableState<*>?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: MutableState<*>?,
    @JvmField val `f$5`: MutableState<*>?,
    @JvmField val `f$6`: MutableState<*>?,
    @JvmField val `f$7`: MutableState<*>?
) : Function1<Any?, Any?> {

    override fun invoke(uri: Any?): Any? {
        // A null Uri is accepted and forwarded as null.
        return ModuleHostCallbacks.importPickedPointCloud(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, uri as Uri?)
    }
}
