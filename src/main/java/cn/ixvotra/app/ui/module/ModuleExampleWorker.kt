/*
 * Defers loading a module's example into a Runnable: the request id, handler, context, schema,
 * current fields and rows, and the UI state holders are captured at construction and handed to
 * ModuleHostCallbacks.loadModuleExample when run executes.
 */
package cn.ixvotra.app.ui.module

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema

class ModuleExampleWorker(
    @JvmField val requestId: Long,
    @JvmField val handler: Handler?,
    @JvmField val context: Context?,
    @JvmField val schema: ModuleProjectSchema?,
    @JvmField val fields: Map<*, *>?,
    @JvmField val rows: List<*>?,
    @JvmField val report: Function1<*, *>?,
    @JvmField val input: MutableState<*>?,
    @JvmField val baseline: MutableState<*>?,
    @JvmField val result: MutableState<*>?,
    @JvmField val busy: MutableState<*>?,
    @JvmField val activeRequest: MutableState<*>?,
    @JvmField val selectedTab: MutableState<*>?,
    @JvmField val unused1: MutableState<*>?,
    @JvmField val unused2: MutableState<*>?
) : Runnable {

    /**
     * run returns nothing and catches nothing, so any exception from the callee escapes to
     * whatever thread executes the Runnable.
     */
    override fun run() {
        ModuleHostCallbacks.loadModuleExample(requestId, handler, context, schema, fields, rows, report, input, baseline, result, busy, activeRequest, selectedTab, unused1, unused2)
    }
}
