/*
 * Stores a generic 2D graph's segments, result, view transform and display toggles, then forwards
 * them on invoke to ModuleHostCallbacks.composeGenericGraph2D together with the supplied composer
 * and change mask.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * Unlike the other graph content classes, modifier comes after the flags here, and the forwarded
 * call keeps that order.
 */
class GenericGraph2DContent(
    @JvmField val segments: List<*>?,
    @JvmField val result: TableResult?,
    @JvmField val zoom: Float,
    @JvmField val panOffset: Long,
    @JvmField val showGrid: Boolean,
    @JvmField val showLines: Boolean,
    @JvmField val showAuxiliary: Boolean,
    @JvmField val showPoints: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val modifier: Modifier?,
    @JvmField val changed: Int,
    @JvmField val default: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedAll: Any?): Any? {
        // composer must be a Composer or null, and a null changedAll throws.
        return ModuleHostCallbacks.composeGenericGraph2D(segments, result, zoom, panOffset, showGrid, showLines, showAuxiliary, showPoints, showLabels, modifier, changed, default, composer as Composer?, changedAll as Int)
    }
}
