/*
 * Packages a module calculation request, keyed by requestId and driven by input fields and rows,
 * as a Runnable that can be posted or executed later; run makes one call to
 * ModuleHostCallbacks.calculateFromInput with every captured value.
 */
package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.StandardProjectPayload

/**
 * MutableState references are held, not their values, so the callee reads and writes the same
 * state objects the creator passed in.
 */
class InputCalculationWorker(
    @JvmField val schema: ModuleProjectSchema?,
    @JvmField val payload: StandardProjectPayload?,
    @JvmField val requestId: Long,
    @JvmField val handler: Handler?,
    @JvmField val moduleKey: String?,
    @JvmField val report: Function1<*, *>?,
    @JvmField val fields: Map<*, *>?,
    @JvmField val result: MutableState<*>?,
    @JvmField val rows: List<*>?,
    @JvmField val busy: MutableState<*>?,
    @JvmField val selectedTab: MutableState<*>?,
    @JvmField val activeRequest: MutableState<*>?,
    @JvmField val sectionIndex: MutableState<*>?,
    @JvmField val unused1: MutableState<*>?,
    @JvmField val unused2: MutableState<*>?,
    @JvmField val unused3: MutableState<*>?,
    @JvmField val unused4: MutableState<*>?
) : Runnable {

    override fun run() {
        ModuleHostCallbacks.calculateFromInput(schema, payload, requestId, handler, moduleKey, report, fields, result, rows, busy, selectedTab, activeRequest, sectionIndex, unused1, unused2, unused3, unused4)
    }
}
