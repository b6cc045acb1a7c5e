package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

/**
 * The ByteArray is held by reference, not copied, so writes to it before run() are visible to the
 * target. The Float and Double values are copies.
 */
class PointCloudProcessWorker(
    @JvmField val `f$0`: Long,
    @JvmField val `f$1`: Handler?,
    @JvmField val `f$2`: ByteArray?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Double,
    @JvmField val `f$7`: Double,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?,
    @JvmField val `f$12`: MutableState<*>?
) : Runnable {

    override fun run() {
        ModuleHostCallbacks.processPointCloud(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`)
    }
}
