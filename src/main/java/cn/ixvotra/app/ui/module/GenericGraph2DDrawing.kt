/*
 * Captures everything a generic 2D graph needs for one drawing pass, pairing point, line and
 * auxiliary lists with their colors and show flags, and acts as a one-argument draw callback that
 * passes them to ModuleHostCallbacks.drawGenericGraph2D along with the DrawScope it receives.
 */
package cn.ixvotra.app.ui.module

import androidx.compose.ui.graphics.drawscope.DrawScope

import cn.ixvotra.app.domain.model.TableResult

/**
 * Colors are held as Long values and forwarded unchanged; the has-flags are stored apart from the
 * show-flags, and both sets reach the callee.
 */
class GenericGraph2DDrawing(
    @JvmField val points: List<*>?,
    @JvmField val stakeSketch: Boolean,
    @JvmField val lines: List<*>?,
    @JvmField val zoom: Float,
    @JvmField val panOffset: Long,
    @JvmField val hasLines: Boolean,
    @JvmField val hasAuxiliary: Boolean,
    @JvmField val result: TableResult?,
    @JvmField val showGrid: Boolean,
    @JvmField val showLines: Boolean,
    @JvmField val showAuxiliary: Boolean,
    @JvmField val showPoints: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val mainPoints: List<*>?,
    @JvmField val mainColor: Long,
    @JvmField val hasMainPoints: Boolean,
    @JvmField val lineColor: Long,
    @JvmField val auxiliary: List<*>?,
    @JvmField val auxiliaryColor: Long,
    @JvmField val labelPoints: List<*>?
) : Function1<Any?, Any?> {

    override fun invoke(drawScope: Any?): Any? {
        // Because drawScope is cast to DrawScope?, null passes through, while any other type throws
        // ClassCastException.
        return ModuleHostCallbacks.drawGenericGraph2D(points, stakeSketch, lines, zoom, panOffset, hasLines, hasAuxiliary, result, showGrid, showLines, showAuxiliary, showPoints, showLabels, mainPoints, mainColor, hasMainPoints, lineColor, auxiliary, auxiliaryColor, labelPoints, drawScope as DrawScope?)
    }
}
