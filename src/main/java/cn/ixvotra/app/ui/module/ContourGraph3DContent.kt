package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.contour.ContourCalculator

/**
 * The primitives are copied at construction and never change afterwards, because every field is a
 * val.
 */
class ContourGraph3DContent(
    @JvmField val `f$0`: ContourCalculator.ContourOutput?,
    @JvmField val `f$1`: Modifier?,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The casts throw unless composer is a Composer or null and changed is a non-null Int.
        return ModuleHostCallbacks.composeContourGraph3D(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer as Composer?, changed as Int)
    }
}
