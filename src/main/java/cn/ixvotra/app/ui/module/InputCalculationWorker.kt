package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.StandardProjectPayload

/**
 * run() takes no arguments, so everything the target needs is captured here. The Long is a copy,
 * while each MutableState is a reference, so the target sees what it holds when run() executes.
 */
class InputCalculationWorker(
    @JvmField val `f$0`: ModuleProjectSchema?,
    @JvmField val `f$1`: StandardProjectPayload?,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Handler?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: Map<*, *>?,
    @JvmField val `f$7`: MutableState<*>?,
    @JvmField val `f$8`: List<*>?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?,
    @JvmField val `f$12`: MutableState<*>?,
    @JvmField val `f$13`: MutableState<*>?,
    @JvmField val `f$14`: MutableState<*>?,
    @JvmField val `f$15`: MutableState<*>?,
    @JvmField val `f$16`: MutableState<*>?
) : Runnable {

    override fun run() {
        // Any result from the target is dropped, since run() returns nothing.
        ModuleHostCallbacks.calculateFromInput(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`)
    }
}
