package cn.ixvotra.app.ui.module

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema

/**
 * The Long is copied at construction, while each MutableState is held by reference and can change
 * before run() executes.
 */
class ModuleExampleWorker(
    @JvmField val `f$0`: Long,
    @JvmField val `f$1`: Handler?,
    @JvmField val `f$2`: Context?,
    @JvmField val `f$3`: ModuleProjectSchema?,
    @JvmField val `f$4`: Map<*, *>?,
    @JvmField val `f$5`: List<*>?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: MutableState<*>?,
    @JvmField val `f$8`: MutableState<*>?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?,
    @JvmField val `f$12`: MutableState<*>?,
    @JvmField val `f$13`: MutableState<*>?,
    @JvmField val `f$14`: MutableState<*>?
) : Runnable {

    override fun run() {
        // run() itself does no thread switching.
        ModuleHostCallbacks.loadModuleExample(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`)
    }
}
