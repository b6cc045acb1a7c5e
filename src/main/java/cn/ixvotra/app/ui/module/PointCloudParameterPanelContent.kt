/*
 * Holds the point-cloud parameter panel's inputs, text values for voxel size, plane Z and grid
 * size each paired with its change callback, a processing flag and five action callbacks, and
 * forwards them to ModuleHostCallbacks.composePointCloudParameterPanel on invoke.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer

/**
 * The three parameters are kept as String? text here, while PointCloudProcessWorker takes Float
 * and Double values, so no parsing happens in this class.
 */
class PointCloudParameterPanelContent(
    @JvmField val voxelSize: String?,
    @JvmField val onVoxelSizeChange: Function1<*, *>?,
    @JvmField val planeZ: String?,
    @JvmField val onPlaneZChange: Function1<*, *>?,
    @JvmField val gridSize: String?,
    @JvmField val onGridSizeChange: Function1<*, *>?,
    @JvmField val processing: Boolean,
    @JvmField val onDownsample: Function0<*>?,
    @JvmField val onDenoise: Function0<*>?,
    @JvmField val onCrop: Function0<*>?,
    @JvmField val onRegister: Function0<*>?,
    @JvmField val onMeasure: Function0<*>?,
    @JvmField val changed: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // composer may be null but must be a Composer, and changedAll must be a non-null Int, or the cast throws.
        return ModuleHostCallbacks.composePointCloudParameterPanel(voxelSize, onVoxelSizeChange, planeZ, onPlaneZChange, gridSize, onGridSizeChange, processing, onDownsample, onDenoise, onCrop, onRegister, onMeasure, changed, default, composer as Composer?, changedAll as Int)
    }
}
