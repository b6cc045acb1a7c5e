package cn.ixvotra.app.ui.module

import androidx.compose.ui.graphics.drawscope.DrawScope

import cn.ixvotra.app.domain.model.TableResult

/**
 * Boolean and Long fields are interleaved with Lists, so field order must match the target's
 * parameters exactly.
 */
class GenericGraph2DDrawing(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: List<*>?,
    @JvmField val `f$3`: Float,
    @JvmField val `f$4`: Long,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: TableResult?,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: List<*>?,
    @JvmField val `f$14`: Long,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Long,
    @JvmField val `f$17`: List<*>?,
    @JvmField val `f$18`: Long,
    @JvmField val `f$19`: List<*>?
) : Function1<Any?, Any?> {

    override fun invoke(drawScope: Any?): Any? {
        // Because drawScope is cast to DrawScope?, null passes through, while any other type throws
        // ClassCastException.
        return ModuleHostCallbacks.drawGenericGraph2D(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, drawScope as DrawScope?)
    }
}
