/*
 * Runs one point-cloud processing job as a Runnable, giving ModuleHostCallbacks.processPointCloud
 * the start time, mainHandler, raw bytes or PLY text, numeric parameters and the state holders it
 * may update.
 */
package cn.ixvotra.app.ui.module

import android.os.Handler

import androidx.compose.runtime.MutableState

/**
 * bytes holds the same ByteArray reference the creator passed, so changes to that array before run
 * reach the callee.
 */
class PointCloudProcessWorker(
    @JvmField val startedAt: Long,
    @JvmField val mainHandler: Handler?,
    @JvmField val bytes: ByteArray?,
    @JvmField val fileName: String?,
    @JvmField val plyText: String?,
    @JvmField val voxelSize: Float,
    @JvmField val planeZ: Double,
    @JvmField val gridSize: Double,
    @JvmField val reportAction: Function1<*, *>?,
    @JvmField val isProcessing: MutableState<*>?,
    @JvmField val statusMessage: MutableState<*>?,
    @JvmField val previewPoints: MutableState<*>?,
    @JvmField val result: MutableState<*>?
) : Runnable {

    override fun run() {
        ModuleHostCallbacks.processPointCloud(startedAt, mainHandler, bytes, fileName, plyText, voxelSize, planeZ, gridSize, reportAction, isProcessing, statusMessage, previewPoints, result)
    }
}
