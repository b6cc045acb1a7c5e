package cn.ixvotra.app.ui.module

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Values are forwarded in declared order, and f$9 and f$10 share a star-projected Function3 type,
 * so swapping them still compiles.
 */
class ModuleSectionContent(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: List<*>?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Modifier?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Function0<*>?,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Function3<*, *, *, *>?,
    @JvmField val `f$10`: Function3<*, *, *, *>?,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // changed must be a non-null Int, while a null composer is passed through.
        return ModuleHostCallbacks.composeModuleSection(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer?, changed as Int)
    }
}
