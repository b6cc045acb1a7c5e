/*
 * Captures every argument of a 3D contour graph composable call so the call can be replayed later
 * as a Function2 of composer and change mask; invoke hands the stored values, in declared order,
 * to ModuleHostCallbacks.composeContourGraph3D.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.contour.ContourCalculator

class ContourGraph3DContent(
    @JvmField val output: ContourCalculator.ContourOutput?,
    @JvmField val modifier: Modifier?,
    @JvmField val zoom: Float,
    @JvmField val panOffset: Long,
    @JvmField val rotationX: Float,
    @JvmField val rotationY: Float,
    @JvmField val showContours: Boolean,
    @JvmField val showTriangles: Boolean,
    @JvmField val showPoints: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val changed: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Nothing is computed here: the stored changed and default ints travel unchanged next to the
     * new changedAll, so each replay sees the same captured values.
     */
    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // The casts throw unless composer is a Composer or null and changedAll is a non-null Int.
        return ModuleHostCallbacks.composeContourGraph3D(output, modifier, zoom, panOffset, rotationX, rotationY, showContours, showTriangles, showPoints, showLabels, changed, default, composer as Composer?, changedAll as Int)
    }
}
