package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.ixvotra.app.domain.model.TableResult

/**
 * The List comes first and the Modifier last, and five consecutive Booleans mean a swap between
 * them would compile.
 */
class GenericGraph2DContent(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: TableResult?,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Modifier?,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // composer must be a Composer or null, and a null changed throws.
        return ModuleHostCallbacks.composeGenericGraph2D(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer as Composer?, changed as Int)
    }
}
