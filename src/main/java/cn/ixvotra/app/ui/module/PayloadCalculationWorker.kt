package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.StandardProjectPayload

/**
 * All inputs are captured up front. The Long is fixed at construction, while the seven
 * MutableState fields hold references whose contents can change before run().
 */
class PayloadCalculationWorker(
    @JvmField val `f$0`: ModuleProjectSchema?,
    @JvmField val `f$1`: StandardProjectPayload?,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Handler?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: MutableState<*>?,
    @JvmField val `f$7`: MutableState<*>?,
    @JvmField val `f$8`: MutableState<*>?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?,
    @JvmField val `f$12`: MutableState<*>?
) : Runnable {

    override fun run() {
        // run() returns nothing, so any result from the target is discarded.
        ModuleHostCallbacks.calculateFromPayload(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`)
    }
}
