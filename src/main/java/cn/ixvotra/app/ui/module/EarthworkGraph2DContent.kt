package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * Eight Booleans in a row, f$4 to f$11, are forwarded by position, and swapping two still
 * compiles, so check the target's parameter order.
 */
class EarthworkGraph2DContent(
    @JvmField val `f$0`: TableResult?,
    @JvmField val `f$1`: Modifier?,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Set<*>?,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // A null changed fails the Int cast.
        return ModuleHostCallbacks.composeEarthworkGraph2D(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer as Composer?, changed as Int)
    }
}
