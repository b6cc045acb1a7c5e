/*
 * Wraps a calculation from an existing project payload as a Runnable, handing schema, payload,
 * requestId, handler, moduleKey, report callback and shared UI state to
 * ModuleHostCallbacks.calculateFromPayload when run.
 */
package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

import cn.ixvotra.app.data.project.ModuleProjectSchema
import cn.ixvotra.app.data.project.StandardProjectPayload

/**
 * Differs from InputCalculationWorker only by lacking fields, rows, unused3 and unused4; values go
 * out in declared order.
 */
class PayloadCalculationWorker(
    @JvmField val schema: ModuleProjectSchema?,
    @JvmField val payload: StandardProjectPayload?,
    @JvmField val requestId: Long,
    @JvmField val handler: Handler?,
    @JvmField val moduleKey: String?,
    @JvmField val report: Function1<*, *>?,
    @JvmField val result: MutableState<*>?,
    @JvmField val busy: MutableState<*>?,
    @JvmField val selectedTab: MutableState<*>?,
    @JvmField val activeRequest: MutableState<*>?,
    @JvmField val sectionIndex: MutableState<*>?,
    @JvmField val unused1: MutableState<*>?,
    @JvmField val unused2: MutableState<*>?
) : Runnable {

    override fun run() {
        ModuleHostCallbacks.calculateFromPayload(schema, payload, requestId, handler, moduleKey, report, result, busy, selectedTab, activeRequest, sectionIndex, unused1, unused2)
    }
}
