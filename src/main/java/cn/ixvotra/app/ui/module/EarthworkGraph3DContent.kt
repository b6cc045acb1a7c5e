/*
 * Holds the inputs of a 3D earthwork graph composition and replays them through
 * ModuleHostCallbacks.composeEarthworkGraph3D when invoked with a composer and change mask.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * The four show flags sit next to each other and are forwarded by position, so reordering them
 * still compiles.
 */
class EarthworkGraph3DContent(
    @JvmField val result: TableResult?,
    @JvmField val modifier: Modifier?,
    @JvmField val zoom: Float,
    @JvmField val panOffset: Long,
    @JvmField val rotationX: Float,
    @JvmField val rotationY: Float,
    @JvmField val showGround: Boolean,
    @JvmField val showDesign: Boolean,
    @JvmField val showPoints: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val changed: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // A null changedAll throws here.
        return ModuleHostCallbacks.composeEarthworkGraph3D(result, modifier, zoom, panOffset, rotationX, rotationY, showGround, showDesign, showPoints, showLabels, changed, default, composer as Composer?, changedAll as Int)
    }
}
