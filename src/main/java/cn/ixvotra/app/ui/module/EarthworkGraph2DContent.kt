package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * Eight Booleans in a row, showGrid to showDepths, are forwarded by position, and swapping two still
 * compiles, so check the target's parameter order.
 */
class EarthworkGraph2DContent(
    @JvmField val result: TableResult?,
    @JvmField val modifier: Modifier?,
    @JvmField val zoom: Float,
    @JvmField val panOffset: Long,
    @JvmField val showGrid: Boolean,
    @JvmField val showOutlines: Boolean,
    @JvmField val shadeCutFill: Boolean,
    @JvmField val showPoints: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val showGroundHeights: Boolean,
    @JvmField val showDesignHeights: Boolean,
    @JvmField val showDepths: Boolean,
    @JvmField val hiddenLayers: Set<*>?,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // A null changedAll fails the Int cast.
        return ModuleHostCallbacks.composeEarthworkGraph2D(result, modifier, zoom, panOffset, showGrid, showOutlines, shadeCutFill, showPoints, showLabels, showGroundHeights, showDesignHeights, showDepths, hiddenLayers, changed, changed1, default, composer as Composer?, changedAll as Int)
    }
}
