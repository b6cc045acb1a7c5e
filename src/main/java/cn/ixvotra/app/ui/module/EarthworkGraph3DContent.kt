package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * All fields are fixed at construction, and the Float, Long and Boolean values are copies, so
 * later changes by the caller are not seen.
 */
class EarthworkGraph3DContent(
    @JvmField val `f$0`: TableResult?,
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
        // A null changed throws here.
        return ModuleHostCallbacks.composeEarthworkGraph3D(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer as Composer?, changed as Int)
    }
}
